/*
 * Checks only units whose kind resolves to API, and reports their dependencies that appear in the
 * set returned by UnitDependencyDirection.findForbidden. Forbidden targets whose kind is IMPL are
 * left out of this rule's report.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * Pins the direction of dependencies between units by role: the api role may depend only
 * on other api units, the core unit, and the storage contracts unit.
 */
class ApiUnitDependency : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        if (UnitDependencyDirection.kindOf(unit) != UnitKind.API) return emptyList()
        val forbidden = UnitDependencyDirection.findForbidden(unit)
        // Sorting first fixes the report order by dependency path, whatever order the build lists
        // them in. Each dependency must pass both tests: it is in the forbidden set, and its
        // target kind is not IMPL.
        return unit.projectDependencies
            .sorted()
            .filter { dependency ->
                dependency in forbidden &&
                    UnitDependencyDirection.targetKind(unit, dependency) != UnitKind.IMPL
            }
            .map { dependency ->
                StructureViolation(
                    rule = RULE,
                    path = BUILD_FILE,
                    subject = dependency,
                    message = "An api unit depends only on other api units, core and the " +
                        "storage contracts unit: drop $dependency or depend on its api unit.",
                )
            }
    }

    private companion object {
        const val RULE = "ApiUnitDependency"
        /**
         * Every violation names the Kotlin build script, even if the unit uses another script.
         */
        const val BUILD_FILE = "build.gradle.kts"
    }
}
