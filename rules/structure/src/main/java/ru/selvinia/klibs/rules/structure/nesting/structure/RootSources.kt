package ru.selvinia.klibs.rules.structure.nesting.structure

import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation
import java.io.File

/**
 * RootSources — the root project is a container: it holds no sources.
 *
 * Fail:
 * ```
 * build.gradle.kts     <- the root, the application unit
 * src/
 * ```
 * Pass — the root stays a container:
 * ```
 * build.gradle.kts
 * settings.gradle.kts
 * modules/
 *   auth/
 *     build.gradle.kts   <- :modules:auth, the application unit
 *     src/
 * ```
 *
 * Convention-plugin projects are exempt.
 */
public class RootSources : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        // Convention-plugin projects are exempt before the root test, even when they are the root.
        if (unit.isConventionPlugin) return emptyList()
        // Only the root is checked, and only a src directory counts; a plain file named src
        // passes.
        if (!unit.isRoot || !File(unit.directory, SOURCES).isDirectory) return emptyList()

        return listOf(
            StructureViolation(
                rule = RULE,
                path = SOURCES,
                subject = SOURCES,
                message = "Move the sources of the root project into a unit: the root project holds no sources."
            )
        )
    }

    private companion object {
        const val RULE = "RootSources"
        const val SOURCES = "src"
    }
}
