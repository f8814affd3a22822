/*
 * Checks each project dependency of a build unit against the layering rules and reports one
 * violation for each dependency that breaks them. check walks the dependencies in sorted order and
 * asks findMessage about each one. A non-null message becomes a violation tied to the build file,
 * with the dependency as its subject. findMessage takes the first branch that matches, so the
 * order of its branches decides the outcome.
 */
package ru.selvinia.klibs.rules.structure.graph

import ru.selvinia.klibs.rules.structure.unit.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.StructureViolation

/**
 * The dependency rules of the project units: the core is depended on from everywhere and depends
 * on no feature unit, only the entry point depends on an impl unit or on the platform of the
 * context, and core-to-core dependencies are open.
 */
class UnitDependency : StructureCheck {

    override fun check(unit: BuildUnit): List<StructureViolation> {
        return unit.projectDependencies.sorted().mapNotNull { dependency ->
            findMessage(unit, dependency)?.let { message ->
                StructureViolation(
                    rule = RULE,
                    path = BUILD_FILE,
                    subject = dependency,
                    message = message
                )
            }
        }
    }

    /**
     * The contract branch comes before the entry-point branch, so a contract unit gets a message
     * for every dependency, and an entry point gets none from the later branches. For example, a
     * unit named api that depends on :chat:impl gets the api message, not the general impl one.
     */
    private fun findMessage(unit: BuildUnit, dependency: String): String? {
        val dependencyName = dependency.substringAfterLast(':')
        return when {
            unit.name == CONTRACT -> {
                "A $CONTRACT unit depends on nothing of the project: drop $dependency."
            }

            unit.isEntryPoint -> null
            isCore(unit.path) && !isCore(dependency) -> {
                "$CORE depends on no feature unit: drop $dependency."
            }

            dependencyName == IMPL && unit.name == API -> {
                "An $API unit never depends on an $IMPL unit: depend on the $API unit next to $dependency."
            }

            dependencyName == IMPL -> {
                "Only the entry point depends on $dependency: depend on the $API unit next to it."
            }

            dependencyName in PLATFORMS && !isCore(dependency) -> {
                "Only the entry point depends on the platform unit $dependency: depend on the $API unit next to it."
            }

            else -> null
        }
    }

    /**
     * Matches whole segments only: :core:api splits into "", core and api and counts as core,
     * while :corelib does not.
     */
    private fun isCore(path: String): Boolean = path.split(':').contains(CORE)

    private companion object {
        const val RULE = "UnitDependency"
        const val BUILD_FILE = "build.gradle.kts"
        const val API = "api"
        const val IMPL = "impl"
        const val CONTRACT = "contract"
        const val CORE = "core"

        @JvmField
        val PLATFORMS = setOf("bukkit", "bungee", "fabric", "forge", "neoforge", "paper", "spigot", "velocity")
    }
}
