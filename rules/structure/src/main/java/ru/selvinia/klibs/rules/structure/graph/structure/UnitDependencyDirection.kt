/*
 * Sorts Gradle build units into UnitKind roles and checks each unit's project dependencies against
 * a table of which role may depend on which. A unit's role comes from its context when it has one,
 * otherwise from its colon-separated path; targetKind does the same for each dependency through
 * the unit's dependencyContexts. findForbidden first validates the declared dependency exceptions,
 * then returns the dependencies that no rule permits, and message then explains a single such
 * dependency. The object keeps no mutable state.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import ru.selvinia.klibs.rules.core.unit.model.ImplementationAccess
import ru.selvinia.klibs.rules.core.unit.model.UiComposition
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.structure.isPlatformUnitName
import ru.selvinia.klibs.rules.structure.unit.structure.isTechnologyUnitName

internal object UnitDependencyDirection {
    private const val CORE_NAME = "core"
    private const val DESIGN_SYSTEM_NAME = "ui"

    /**
     * Only called for paths that contain a core segment. Example: ":core:ui:theme" drops to
     * ["core","ui","theme"], which contains "ui", so it gives CORE_UI unless "theme" passes
     * isPlatformUnitName, which is tested first.
     */
    private fun coreKindOf(segments: List<String>): UnitKind {
        val name = segments.last()
        // Only segments from the first "core" onward are searched, so a "ui" segment before core
        // does not make the unit CORE_UI.
        val isDesignSystem = segments.dropWhile { it != CORE_NAME }.contains(DESIGN_SYSTEM_NAME)
        return when {
            name.isPlatformUnitName() -> UnitKind.CORE_PLATFORM
            isDesignSystem -> UnitKind.CORE_UI
            name.isTechnologyUnitName() -> UnitKind.TECHNOLOGY
            else -> UnitKind.CORE_API
        }
    }

    /**
     * A leading colon yields an empty first segment, e.g. ":feature:profile:api" splits to ["",
     * "feature", "profile", "api"], and the last segment "api" gives API.
     */
    private fun kindOf(path: String, isEntryPoint: Boolean): UnitKind {
        val segments = path.split(':')
        val name = segments.last()
        // This is checked before the name tests, so ":core:api" gets a core kind rather than API.
        val isCore = segments.contains(CORE_NAME)
        return when {
            // Any "instances" segment marks an entry point, even for a dependency path, which
            // always passes isEntryPoint = false.
            isEntryPoint || segments.contains("instances") -> UnitKind.ENTRY_POINT

            isCore -> coreKindOf(segments)

            name == "api" -> UnitKind.API
            name == "impl" -> UnitKind.IMPL
            name == "contract" -> UnitKind.CONTRACT
            name == "dao" -> UnitKind.STORAGE_CONTRACT
            name == "fake" -> UnitKind.FAKE
            name.isPlatformUnitName() -> UnitKind.PLATFORM
            name.isTechnologyUnitName() -> UnitKind.TECHNOLOGY

            else -> UnitKind.CONTEXT
        }
    }

    fun kindOf(unit: BuildUnit): UnitKind {
        // A kind set in the unit's context overrides the role derived from the path.
        return unit.context?.kind ?: kindOf(unit.path, unit.isEntryPoint)
    }

    fun targetKind(unit: BuildUnit, dependency: String): UnitKind {
        // The dependency's path is the key into dependencyContexts. A dependency without a context
        // is classified from its path alone.
        return unit.dependencyContexts[dependency]?.kind ?: kindOf(dependency, isEntryPoint = false)
    }

    /**
     * The when covers every UnitKind, because it is used as an expression. Some exceptions to this
     * table are applied in findForbidden rather than here, such as own-api access for technology
     * units and UI policy access for IMPL_UI.
     */
    private fun allowedTargets(source: UnitKind): Set<UnitKind> = when (source) {
        UnitKind.FAKE -> setOf(UnitKind.API)
        UnitKind.API -> setOf(
            UnitKind.API,
            UnitKind.CORE,
            UnitKind.CORE_API,
            UnitKind.STORAGE_CONTRACT,
            UnitKind.CONTRACT
        )
        // Contract units depend on nothing of the project.
        UnitKind.CONTRACT -> emptySet()
        // IMPL is missing from this set, so one impl unit may not depend on another impl unit
        // unless an exception allows it.
        UnitKind.IMPL -> setOf(
            UnitKind.API,
            UnitKind.CORE,
            UnitKind.CORE_API,
            UnitKind.CORE_UI,
            UnitKind.STORAGE_CONTRACT,
            UnitKind.CONTRACT
        )
        // PLATFORM and CONTEXT differ from IMPL only by also reaching CORE_PLATFORM.
        UnitKind.PLATFORM, UnitKind.CONTEXT -> setOf(
            UnitKind.API,
            UnitKind.CORE,
            UnitKind.CORE_API,
            UnitKind.CORE_PLATFORM,
            UnitKind.CORE_UI,
            UnitKind.STORAGE_CONTRACT,
            UnitKind.CONTRACT
        )
        // Core itself depends on no feature unit.
        UnitKind.CORE, UnitKind.CORE_API -> emptySet()
        // CORE_PLATFORM may reach only CORE_API. Other platform or UI parts of core are excluded.
        UnitKind.CORE_PLATFORM -> setOf(UnitKind.CORE_API)
        UnitKind.CORE_UI -> setOf(
            UnitKind.CORE,
            UnitKind.CORE_API,
            UnitKind.CORE_UI
        )
        // Technology units are leaves of the graph. Beyond their own api and
        // the graph-wide contracts, they may depend only on platform-free core.
        UnitKind.TECHNOLOGY -> setOf(
            UnitKind.STORAGE_CONTRACT,
            UnitKind.CONTRACT,
            UnitKind.CORE,
            UnitKind.CORE_API
        )
        // STORAGE_CONTRACT may reach only CORE_API.
        UnitKind.STORAGE_CONTRACT -> setOf(UnitKind.CORE_API)
        // An `impl-ui` unit reaches implementation units only through its UI policy.
        UnitKind.IMPL_UI -> setOf(
            UnitKind.API,
            UnitKind.CORE,
            UnitKind.CORE_API,
            UnitKind.CORE_PLATFORM,
            UnitKind.CORE_UI,
            UnitKind.STORAGE_CONTRACT,
            UnitKind.CONTRACT
        )
        // The configured entry point depends on every production kind
        // except shared fakes and other entry points.
        UnitKind.ENTRY_POINT -> (UnitKind.entries.toSet() - UnitKind.FAKE) - UnitKind.ENTRY_POINT
        // A library unit depends like a published unit outside core.
        UnitKind.LIBRARY -> UnitKind.entries.toSet() - UnitKind.FAKE - UnitKind.ENTRY_POINT
    }

    /**
     * Compares the paths with their last segment removed. ":a:b:impl" and ":a:b:api" both reduce
     * to ":a:b" and match. A path without a colon is compared whole.
     */
    private fun isSameImmediateParent(source: String, target: String): Boolean =
        source.substringBeforeLast(':') == target.substringBeforeLast(':')

    /**
     * Returns true only when the unit has a policy and its own kind is IMPL_UI.
     */
    private fun isAllowedByUiPolicy(
        unit: BuildUnit,
        dependency: String,
        target: UnitKind,
    ): Boolean {
        val policy = unit.context?.policy ?: return false
        if (kindOf(unit) != UnitKind.IMPL_UI) return false
        return when {
            // Under SIBLINGS access, an impl target must share the unit's immediate parent, e.g.
            // ":f:x:impl-ui" may reach ":f:x:impl" but not ":f:y:impl".
            target == UnitKind.IMPL && policy.implementationAccess == ImplementationAccess.SIBLINGS ->
                isSameImmediateParent(unit.path, dependency)
            // In HOST composition, an IMPL_UI unit may reach any other IMPL_UI unit, whatever its
            // parent.
            target == UnitKind.IMPL_UI && policy.composition == UiComposition.HOST -> true
            else -> false
        }
    }

    /**
     * Each check uses require, so the first bad exception throws IllegalArgumentException. A unit
     * that declares no exceptions passes without any check.
     */
    fun validateExceptions(unit: BuildUnit) {
        unit.context?.policy?.checks?.allowedDependencies.orEmpty()
            .forEach { (dependency, reason) ->
                require(reason.isNotBlank()) {
                    "Dependency exception for $dependency in ${unit.path} needs a reason"
                }
                // Inside the loop, so this throws only when a fake unit declares at least one
                // exception.
                require(kindOf(unit) != UnitKind.FAKE) {
                    "Fake unit ${unit.path} cannot declare dependency exceptions: it depends only on its own api unit"
                }
                // An exception must match a declared project dependency exactly. It cannot allow a
                // dependency that the unit does not have.
                require(dependency in unit.projectDependencies) {
                    "Dependency exception for $dependency in ${unit.path} has no declared production edge"
                }
                val target = targetKind(unit, dependency)
                // These two roles stay forbidden even when an exception names them.
                require(target != UnitKind.FAKE && target != UnitKind.ENTRY_POINT) {
                    "Dependency exception for $dependency in ${unit.path} cannot target role $target"
                }
            }
    }

    /**
     * Returns the production dependencies that violate the role table.
     * Each implementation unit is checked separately, so the relation between
     * sibling `impl` units is never derived or inherited transitively.
     */
    fun findForbidden(unit: BuildUnit): List<String> {
        // Runs first, so an invalid exception throws before any dependency is judged.
        validateExceptions(unit)
        val source = kindOf(unit)
        // The context's publishedLibrary flag wins. unit.isLibrary is used only when the context
        // or the flag is null.
        val isPublishedSource = unit.context?.publishedLibrary ?: unit.isLibrary
        // Published units inside core do not get this wider set and keep their row of the table.
        val allowed = if (isPublishedSource && source !in CORE_KINDS) {
            // A published unit outside core may depend on every kind
            // except shared fakes and entry points.
            UnitKind.entries.toSet() - UnitKind.FAKE - UnitKind.ENTRY_POINT
        } else {
            allowedTargets(source)
        }
        // Same parent key as isSameImmediateParent, used to tie a fake unit to the api unit next
        // to it.
        val ownContext = unit.path.substringBeforeLast(':')

        return unit.projectDependencies
            .filter { dependency ->
                val target = targetKind(unit, dependency)
                // Fake units skip exceptions and policies. ":f:profile:fake" may keep
                // ":f:profile:api", while ":f:chat:api" is reported.
                if (source == UnitKind.FAKE) {
                    target != UnitKind.API || dependency.substringBeforeLast(':') != ownContext
                } else {
                    // An exception removes a dependency from the result only by exact path.
                    // validateExceptions has already checked the exception.
                    val explicitlyAllowed =
                        unit.context?.policy?.checks?.allowedDependencies.orEmpty()
                            .containsKey(dependency)
                    val uiPolicyAllows = isAllowedByUiPolicy(unit, dependency, target)
                    // Here a technology unit may reach an API unit, but only under its own parent.
                    val ownApiAllows = source == UnitKind.TECHNOLOGY &&
                        target == UnitKind.API &&
                        isSameImmediateParent(unit.path, dependency)
                    // A dependency is reported only when it is outside the allowed set and none of
                    // the three exceptions above applies.
                    target !in allowed &&
                        !uiPolicyAllows &&
                        !ownApiAllows &&
                        !explicitlyAllowed
                }
            }
            .sorted()
    }

    /**
     * An api unit gets a message of its own. Every other source is told that only the entry point
     * may depend on an impl unit.
     */
    private fun implementationDependencyMessage(source: UnitKind, dependency: String): String =
        if (source == UnitKind.API) {
            "An api unit never depends on an impl unit: depend on the api unit next to $dependency."
        } else {
            "Only the entry point depends on $dependency: depend on the api unit next to it."
        }

    /**
     * Does not check whether the dependency is forbidden. The branches are tried in order and the
     * first match wins, so a core unit that depends on a fake gets the fake message, not the core
     * message.
     */
    fun message(unit: BuildUnit, dependency: String): String {
        val source = kindOf(unit)
        val target = targetKind(unit, dependency)
        val isCoreDependency = target in CORE_KINDS
        return when {
            target == UnitKind.FAKE ->
                "Drop the production dependency on $dependency: shared fakes are consumed only by tests."
            target == UnitKind.ENTRY_POINT ->
                "Drop $dependency: nothing depends on an entry-point unit."
            source == UnitKind.CONTRACT ->
                "A contract unit depends on nothing of the project: drop $dependency."
            source in CORE_KINDS && !isCoreDependency ->
                "core depends on no feature unit: drop $dependency."
            source == UnitKind.TECHNOLOGY ->
                "Drop $dependency: a technology unit may depend only on its own api unit with the same immediate parent, platform-free core, storage contracts or a context's contract unit."
            // Placed before the generic IMPL branch, so IMPL_UI sources get the policy-specific
            // wording.
            target == UnitKind.IMPL && source == UnitKind.IMPL_UI ->
                "${unit.path} may depend on an impl unit only when sibling implementation access is enabled and both Gradle paths have the same immediate parent: drop $dependency or declare an exact exception."
            target == UnitKind.IMPL_UI && source == UnitKind.IMPL_UI ->
                "${unit.path} may depend on another UI implementation only in HOST composition mode: drop $dependency."
            target == UnitKind.IMPL -> implementationDependencyMessage(source, dependency)
            target == UnitKind.PLATFORM ->
                "Only the entry point depends on the platform unit $dependency: depend on the api unit next to it."
            else ->
                "The dependency $dependency is not allowed for ${unit.path} by the unit direction table: depend on an api unit, platform-free core or a storage contracts unit instead."
        }
    }

    /**
     * Used by findForbidden to keep core units out of the published-library set, and by message to
     * pick out core sources that depend on non-core targets.
     */
    private val CORE_KINDS = setOf(
        UnitKind.CORE,
        UnitKind.CORE_API,
        UnitKind.CORE_PLATFORM,
        UnitKind.CORE_UI,
    )
}
