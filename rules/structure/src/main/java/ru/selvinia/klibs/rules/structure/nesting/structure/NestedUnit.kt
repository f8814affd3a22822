package ru.selvinia.klibs.rules.structure.nesting.structure

import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation
import java.io.File

/**
 * NestedUnit — a unit's directory never holds another unit.
 *
 *   Move the unit in ${path} out of ${unitPath}: ...
 *
 * Fail — a unit inside the directory of another unit:
 * ```
 * modules/auth/
 *   build.gradle.kts   <- unit :modules:auth
 *   src/commonMain/
 *   legacy/            <- :modules:auth:legacy, nested in :modules:auth
 *     build.gradle.kts
 *     src/commonMain/
 * ```
 * Pass — the same units side by side under a container with no build file:
 * ```
 * modules/auth/
 *   auth/
 *     build.gradle.kts
 *     src/commonMain/
 *   legacy/
 *     build.gradle.kts
 *     src/commonMain/
 * ```
 *
 * A split context is a container with no build file, so "nested unit" means
 * a unit found under a unit within [MAX_DEPTH] levels, ignoring generated
 * output, sources and hidden directories.
 */
public class NestedUnit : StructureCheck {
    @Suppress("ReturnCount")
    override fun check(unit: BuildUnit): List<StructureViolation> {
        if (unit.isRoot) return emptyList()

        // Depth 1 is the unit's direct children, so with MAX_DEPTH 3 the search reaches
        // great-grandchildren, and deeper units go unreported.
        return findNestedUnits(unit.directory, depth = 1)
            .map { nested -> nested.relativeTo(unit.directory).invariantSeparatorsPath }
            .sorted()
            .map { nestedPath ->
                StructureViolation(
                    rule = RULE,
                    path = nestedPath,
                    subject = nestedPath,
                    message = buildString {
                        append("Move the unit in $nestedPath out of ${unit.path}: ")
                        append("a unit's directory never holds another unit, ")
                        append("a split context's directory is a container with no build file.")
                    }
                )
            }
    }

    private fun findNestedUnits(directory: File, depth: Int): List<File> {
        if (depth > MAX_DEPTH) return emptyList()

        // listFiles returns null for an unreadable directory or an I/O error. orEmpty treats that
        // as no children instead of failing.
        return directory.listFiles()
            .orEmpty()
            .filter { child ->
                child.isDirectory && child.name !in SKIPPED && !child.name.startsWith(".")
            }.flatMap { child ->
                when {
                    // The search stops at the first unit on a branch. Units inside that unit are
                    // not reported against this one.
                    !isUnitDirectory(child) -> findNestedUnits(child, depth + 1)
                    else -> listOf(child)
                }
            }
    }

    private fun isUnitDirectory(directory: File): Boolean = BUILD_FILES.any { buildFile ->
        File(directory, buildFile).isFile
    }

    private companion object {
        const val RULE = "NestedUnit"
        const val MAX_DEPTH = 3
        val BUILD_FILES = listOf("build.gradle.kts", "build.gradle")
        val SKIPPED = setOf("build", "src")
    }
}
