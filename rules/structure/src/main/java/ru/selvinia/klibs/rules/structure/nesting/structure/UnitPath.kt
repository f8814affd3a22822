package ru.selvinia.klibs.rules.structure.nesting.structure

import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * UnitPath — every sub-context unit lives under a container.
 *
 *   Move ${path} into a container, modules/${name}: ...
 *
 * Fail — a unit with a single path segment, directly under the root:
 * `:payments`.
 * Pass — more than one path segment: `:modules:payments`, `:modules:auth:core`.
 *
 * The root, entry points and libraries are not checked.
 */
public class UnitPath : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        // The root, entry points and libraries may sit directly under the root with one segment.
        if (unit.isRoot || unit.isEntryPoint || unit.isLibrary) return emptyList()
        // Empty segments are dropped, so ":payments" and "payments" both give one segment.
        val segments = unit.path.split(':').filter { segment -> segment.isNotEmpty() }
        // Two or more segments pass whatever the first one is, so ":shared:payments" passes as
        // well as ":modules:payments".
        if (segments.size > 1) return emptyList()

        return listOf(
            StructureViolation(
                rule = RULE,
                path = ".",
                subject = unit.path,
                message = "Move ${unit.path} into a container, modules/${unit.name}: " +
                    "a sub-context unit lives under modules/<sub-context> or modules/<context>/<sub-context>."
            )
        )
    }

    private companion object {
        const val RULE = "UnitPath"
    }
}
