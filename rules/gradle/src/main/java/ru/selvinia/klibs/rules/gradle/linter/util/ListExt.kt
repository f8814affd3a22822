/*
 * Runs every graph-level structure check over all units and drops violations whose rule is
 * disabled by the relevant unit's policy.
 */
package ru.selvinia.klibs.rules.gradle.linter.util

import ru.selvinia.klibs.rules.core.unit.model.RuleId
import ru.selvinia.klibs.rules.structure.graph.structure.EntryPointGraphDependency
import ru.selvinia.klibs.rules.structure.graph.structure.PluginImplUnit
import ru.selvinia.klibs.rules.structure.graph.structure.UnitDependency
import ru.selvinia.klibs.rules.structure.graph.structure.UnitDependencyCycle
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * Reports violations from the entire unit graph
 * (dependency cycles, entry-point dependencies, plugin implementation units, unit dependencies),
 * skipping rules disabled by the unit policies.
 */
fun List<BuildUnit>.findGraphViolations(): List<StructureViolation> {
    // Units without context, policy or checks map to an empty rule set; if two units share a path,
    // the last one wins.
    val disabledByPath = associate { unit -> unit.path to unit.context?.policy?.checks?.disabledRules.orEmpty() }
    val root = firstOrNull { it.isRoot }
    // Cycles span several units, so only the root's policy can disable them; with no root unit
    // nothing is disabled.
    val cycleDisabled = root?.let { disabledByPath[it.path].orEmpty() }.orEmpty()
    return buildList {
        val cycles = UnitDependencyCycle().check(this@findGraphViolations)
        if (RuleId.UNIT_DEPENDENCY_CYCLE.ruleName !in cycleDisabled) {
            addAll(cycles)
        }
        // Entry-point violations are matched against the disabled rules of their path, while
        // plugin violations are matched by their subject.
        addAll(EntryPointGraphDependency().check(this@findGraphViolations).filterNot { (disabledByPath[it.path] ?: emptyMap()).containsKey(RuleId.ENTRY_POINT_GRAPH_DEPENDENCY.ruleName) })
        addAll(PluginImplUnit().check(this@findGraphViolations).filterNot { (disabledByPath[it.subject] ?: emptyMap()).containsKey(RuleId.PLUGIN_IMPL_UNIT.ruleName) })
        // Dependency direction is checked one unit at a time and is filtered by that unit's own
        // policy.
        this@findGraphViolations.forEach { unit ->
            val directions = UnitDependency().check(unit)
            if (RuleId.UNIT_DEPENDENCY.ruleName !in disabledByPath[unit.path].orEmpty()) {
                addAll(directions)
            }
        }
    }
}
