package ru.selvinia.klibs.rules.structure.nesting.structure

import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation
import java.io.File

/**
 * ProjectDirMatchesPath — a unit's project name is its path; it never lives
 * where its name does not point.
 *
 *   Move ${unit} to ${expected} or rename it after ${actual}: ...
 *
 * Fail — `:modules:auth:core` living in `modules-auth/core`:
 * ```
 * settings.gradle.kts
 *   project(":modules:auth:core").projectDir = file("modules-auth/core")
 * modules-auth/core/
 *   build.gradle.kts
 * ```
 * Pass:
 * ```
 * modules/auth/core/
 *   build.gradle.kts
 * ```
 */
public class ProjectDirMatchesPath(private val rootDirectory: File) : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        if (unit.isRoot) return emptyList()

        // For example, ":modules:auth:core" becomes "modules/auth/core". A path without a leading
        // colon is used as-is.
        val expectedPath = unit.path.removePrefix(":").replace(oldChar = ':', newChar = '/')
        val expected = File(rootDirectory, expectedPath)
        // Compared canonically, so a projectDir spelled with "..", a link or a trailing separator
        // still matches when it resolves to the expected place.
        if (expected.canonicalFile == unit.directory.canonicalFile) return emptyList()

        // relativeToOrSelf keeps the full path when the unit lies outside the root, rather than
        // throwing.
        val actualPath = unit.directory.canonicalFile.relativeToOrSelf(base = rootDirectory.canonicalFile)
            .invariantSeparatorsPath
        return listOf(
            StructureViolation(
                rule = RULE,
                path = ".",
                subject = unit.path,
                message = buildString {
                    append("Move ${unit.path} to $expectedPath or rename it after $actualPath: ")
                    append("a unit's name equals its location, never a projectDir override.")
                }
            )
        )
    }

    private companion object {
        const val RULE = "ProjectDirMatchesPath"
    }
}
