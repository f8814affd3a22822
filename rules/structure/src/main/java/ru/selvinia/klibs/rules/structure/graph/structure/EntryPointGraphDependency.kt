/*
 * Finds dependencies on entry points across the whole list of units at once, rather than unit by
 * unit. An entry point is any unit in the list whose isEntryPoint flag is set, and a dependency
 * counts only if its path matches such a unit's path exactly. Each violation's path is the
 * dependent unit's path rather than a file name.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

class EntryPointGraphDependency {
    fun check(units: List<BuildUnit>): List<StructureViolation> {
        // A unit that depends on an entry point missing from this list is not reported. An empty
        // list gives an empty result.
        val entryPointPaths = units
            .filter { unit -> unit.isEntryPoint }
            .map { unit -> unit.path }
            .toSet()

        // Results follow the input order of units. Within each unit they follow dependency paths
        // in sorted order.
        return units.flatMap { unit ->
            unit.projectDependencies
                .filter { dependencyPath -> dependencyPath in entryPointPaths }
                .sorted()
                .map { dependencyPath ->
                    StructureViolation(
                        rule = RULE,
                        path = unit.path,
                        subject = dependencyPath,
                        message = "Drop the dependency of ${unit.path} on the entry point $dependencyPath: " +
                            "nothing depends on the entry point; " +
                            "depend on the api unit that holds what you need.",
                    )
                }
        }
    }

    private companion object {
        const val RULE = "EntryPointGraphDependency"
    }
}
