/*
 * Flags a root project that has a src directory, because sources belong in the units. It reports
 * at most one violation, and that violation points at src.
 */
package ru.selvinia.klibs.rules.structure.nesting

import java.io.File
import ru.selvinia.klibs.rules.structure.unit.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.StructureViolation

/**
 * The rule of the root project: sources live in the units, not at the root.
 */
class RootSources : StructureCheck {

    override fun check(unit: BuildUnit): List<StructureViolation> {
        return when {
            // Both conditions are needed: a non-root unit with src is normal, and a root with no
            // src directory, or with a plain file named src, passes.
            unit.isRoot && File(unit.directory, SOURCES).isDirectory -> {
                listOf(
                    StructureViolation(
                        rule = RULE,
                        path = SOURCES,
                        subject = SOURCES,
                        message = "Move the sources of the root project into a unit: the root project holds no sources."
                    )
                )
            }

            else -> emptyList()
        }
    }

    private companion object {
        const val RULE = "RootSources"
        const val SOURCES = "src"
    }
}
