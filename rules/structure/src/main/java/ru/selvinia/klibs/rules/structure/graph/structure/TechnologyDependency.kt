/*
 * Reports the dependencies that UnitDependencyDirection.findForbidden marks as forbidden for this
 * unit and whose target kind is TECHNOLOGY. The check runs for units of every kind. Which
 * dependents may use a technology unit is decided entirely by the forbidden set.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * Flags forbidden dependencies on technology units: instead of the technology unit
 * a unit depends on storage contracts and the platform-free core.
 */
class TechnologyDependency : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        // Nothing is sorted here, so the report follows the order of findForbidden's result.
        return UnitDependencyDirection.findForbidden(unit)
            .filter { dependency ->
                UnitDependencyDirection.targetKind(unit, dependency) == UnitKind.TECHNOLOGY
            }
            .map { dependency ->
                StructureViolation(
                    rule = RULE,
                    path = BUILD_FILE,
                    subject = dependency,
                    message = "Depend on storage contracts and platform-free core instead of the " +
                        "technology unit $dependency: only compatible technology units and the " +
                        "entry point may depend on it.",
                )
            }
    }

    private companion object {
        const val RULE = "TechnologyDependency"
        /**
         * Every violation names the Kotlin build script of the dependent unit.
         */
        const val BUILD_FILE = "build.gradle.kts"
    }
}
