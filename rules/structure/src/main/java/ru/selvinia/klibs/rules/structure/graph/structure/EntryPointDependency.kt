/*
 * Applies to every unit, whatever its kind, and reports each project dependency whose target kind,
 * as UnitDependencyDirection.targetKind resolves it for this unit, is ENTRY_POINT.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * Nothing may depend on an entry point.
 * Everything a dependent needs from an entry point lives in its api unit.
 */
class EntryPointDependency : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        // Unlike the api and technology checks, this one does not consult the forbidden set. The
        // target kind alone decides. Sorting gives a stable report order by dependency path.
        return unit.projectDependencies
            .sorted()
            .filter { dependency ->
                UnitDependencyDirection.targetKind(unit, dependency) == UnitKind.ENTRY_POINT
            }
            .map { dependency ->
                StructureViolation(
                    rule = RULE,
                    path = BUILD_FILE,
                    subject = dependency,
                    message = "Drop the dependency on the entry point $dependency: " +
                        "nothing depends on the entry point; " +
                        "depend on the api unit that holds what you need.",
                )
            }
    }

    private companion object {
        const val RULE = "EntryPointDependency"
        /**
         * Every violation names the Kotlin build script of the dependent unit.
         */
        const val BUILD_FILE = "build.gradle.kts"
    }
}
