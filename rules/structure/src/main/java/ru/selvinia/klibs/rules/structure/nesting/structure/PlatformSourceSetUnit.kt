package ru.selvinia.klibs.rules.structure.nesting.structure

import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * PlatformSourceSetUnit — platform code is a source set, never a unit.
 *
 *   Move the code of ${path} to the ${name}Main source set of the unit it
 *   belongs to: ...
 *
 * Fail — `modules/auth/jvm/`, platform code put in its own unit:
 * ```
 * modules/auth/jvm/          <- :modules:auth:jvm, a unit named after a platform
 *   build.gradle.kts
 *   src/commonMain/
 * ```
 * Pass — the platform code is a source set of the unit it belongs to:
 * ```
 * modules/auth/
 *   build.gradle.kts
 *   src/
 *     commonMain/
 *     jvmMain/               <- the platform code, a source of the unit
 * ```
 *
 * A platform unit nested under another unit is also caught by `NestedUnit`.
 *
 * NB: the check goes by name only, so any unit that is neither the root nor an
 * entry point and is named after a target is flagged.
 */
public class PlatformSourceSetUnit : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        // The check goes by the last path segment only, so :modules:auth:jvm and :jvm both match.
        // The root and entry points pass whatever their name.
        if (unit.isRoot || unit.isEntryPoint || unit.name !in TARGETS) {
            return emptyList()
        }

        return listOf(
            StructureViolation(
                rule = RULE,
                path = ".",
                subject = unit.path,
                message = buildString {
                    // For a unit named ios this suggests the iosMain source set.
                    append("Move the code of ${unit.path} to the ${unit.name}Main source set ")
                    append("of the unit it belongs to: platform code is a ")
                    append("source set, never a unit.")
                }
            )
        )
    }

    private companion object {
        const val RULE = "PlatformSourceSetUnit"
        /**
         * Names match exactly and case-sensitively, so "Jvm" or "jvmMain" as a unit name passes.
         */
        val TARGETS = setOf("android", "apple", "desktop", "ios", "js", "jvm", "native", "wasm")
    }
}
