/*
 * Flags units whose roles are not allowed in a platform plugin. A unit is flagged when it has a
 * context, its kind is IMPL, IMPL_UI or CORE, it is not an exempt published IMPL library, and its
 * product kind is PLATFORM_PLUGIN. The message chosen depends on the unit's kind.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * A platform plugin has no impl unit: IMPL, IMPL_UI and CORE are app-only roles.
 * An IMPL unit of a published library is exempt.
 */
class PluginImplUnit {
    fun check(units: List<BuildUnit>): List<StructureViolation> {
        return units
            .filter { unit ->
                val context = unit.context ?: return@filter false
                if (context.kind !in setOf(UnitKind.IMPL, UnitKind.IMPL_UI, UnitKind.CORE)) {
                    return@filter false
                }
                // The published-library exemption covers IMPL alone. A published IMPL_UI or CORE
                // unit in a plugin is still flagged.
                if (context.kind == UnitKind.IMPL && context.publishedLibrary) return@filter false
                // A missing product kind throws IllegalArgumentException and aborts the whole
                // check. This is reached only by units that passed the kind and exemption filters,
                // so units of other kinds need no product kind.
                val productKind = requireNotNull(context.productKind) {
                    "Set linter.productKind(ProductKind.APP or ProductKind.PLATFORM_PLUGIN) before " +
                        "checking implementation unit ${unit.path}"
                }
                // An APP product keeps all three roles and is not flagged.
                productKind == ProductKind.PLATFORM_PLUGIN
            }
            .map { unit ->
                val message = when (unit.context?.kind) {
                    UnitKind.CORE -> "Use a platform-free core role for ${unit.path}: mixed CORE is an app-only role."
                    UnitKind.IMPL_UI -> "Use an app product kind for ${unit.path}: IMPL_UI is an app-only role."
                    else -> "Fold ${unit.path} into its api unit or its platform unit: a plugin has no impl unit."
                }
                StructureViolation(
                    rule = RULE,
                    path = ".",
                    subject = unit.path,
                    message = message,
                )
            }
    }

    private companion object {
        const val RULE = "PluginImplUnit"
    }
}
