package ru.selvinia.klibs.rules.structure.graph.structure

import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * Reports every project dependency that [UnitDependencyDirection] marks as forbidden
 * for the given [BuildUnit]. Every forbidden edge is reported as its own violation.
 */
class UnitDependency : StructureCheck {
    /**
     * One violation per forbidden dependency, in the order findForbidden returns them; an empty
     * list when the unit has none.
     */
    override fun check(unit: BuildUnit): List<StructureViolation> =
        UnitDependencyDirection.findForbidden(unit).map { forbidden ->
            StructureViolation(
                rule = RULE,
                path = BUILD_FILE,
                subject = forbidden,
                message = UnitDependencyDirection.message(unit, forbidden),
            )
        }

    private companion object {
        const val RULE = "UnitDependency"
        /**
         * Every violation names this file, the same for every unit.
         */
        const val BUILD_FILE = "build.gradle.kts"
    }
}
