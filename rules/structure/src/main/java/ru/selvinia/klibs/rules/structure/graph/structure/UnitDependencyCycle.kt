/*
 * Finds dependency cycles among build units and reports each one as a violation. dependencyGraphs
 * builds one dependency map per compilation group. cyclesFrom walks each map depth-first from
 * every key, and canonicalCycle turns each loop into one fixed string. check then merges,
 * deduplicates and sorts those strings before building the violations.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * Module dependencies inside one compilation context must not form a cycle.
 * Test compilations are ignored; when no production compilations are known,
 * the units' own project dependencies form a single graph.
 */
class UnitDependencyCycle {

    /** Key made of the compilation id's first and last `:`-separated parts. */
    private fun compilationGroup(compilation: UnitContext.Compilation): String =
        compilation.id.substringBefore(':') + ":" + compilation.id.substringAfterLast(':')

    private fun dependencyGraphs(units: List<BuildUnit>): List<Map<String, Set<String>>> {
        val production = units.flatMap { it.context?.compilations.orEmpty() }.filterNot { it.test }
        if (production.isEmpty()) {
            return listOf(buildMap<String, Set<String>> {
                units.forEach { put(it.path, it.projectDependencies) }
            })
        }
        // Builds one graph per distinct group key, so for an id like "a:b:c" the key is "a:c" and
        // ids that differ only in their middle parts share a graph.
        return production.map { compilationGroup(it) }.distinct().map { group ->
            buildMap<String, Set<String>> {
                units.forEach { unit ->
                    val compilation = unit.context
                        ?.compilations
                        .orEmpty()
                        .filterNot { it.test }
                        .filter { compilationGroup(it) == group }
                        .singleOrNull()
                    // A unit joins this graph only when exactly one of its production compilations
                    // matches the group, since singleOrNull gives null for none or several.
                    compilation?.let { put(unit.path, it.projectDependencies) }
                }
            }
        }
    }

    private fun canonicalCycle(cycle: List<String>): String {
        // Rotating to the smallest name makes the string the same wherever the walk entered, so
        // [b, c, a] becomes "a -> b -> c -> a".
        val start = cycle.indices.minBy { cycle[it] }
        val rotated = cycle.drop(start) + cycle.take(start)
        return (rotated + rotated.first()).joinToString(" -> ")
    }

    private fun cyclesFrom(
        current: String,
        dependencies: Map<String, Set<String>>,
        path: List<String>,
    ): List<String> {
        // Nodes with no key in the map have no outgoing edges, so the walk stops there.
        return dependencies[current].orEmpty().flatMap { next ->
            when {
                // Reaching a node already on the path closes a loop, which is the part of the path
                // from that node's first occurrence onward.
                next in path -> listOf(canonicalCycle(path.drop(path.indexOf(next))))
                else -> cyclesFrom(next, dependencies, path + next)
            }
        }
    }

    /**
     * The same cycle is found from each of its members and possibly in several graphs, and toSet
     * collapses those copies before sorting.
     */
    fun check(units: List<BuildUnit>): List<StructureViolation> =
        dependencyGraphs(units).flatMap { dependencies ->
            dependencies.keys.flatMap { unit ->
                cyclesFrom(unit, dependencies, listOf(unit))
            }
        }
            .toSet()
            .sorted()
            .map { cycle ->
                StructureViolation(
                    rule = RULE,
                    path = ".",
                    subject = cycle,
                    message = "Break the unit dependency cycle $cycle: the project units form an acyclic graph."
                )
            }

    private companion object {
        const val RULE = "UnitDependencyCycle"
    }
}
