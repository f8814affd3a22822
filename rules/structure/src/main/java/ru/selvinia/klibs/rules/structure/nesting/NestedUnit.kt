package ru.selvinia.klibs.rules.structure.nesting

import java.io.File
import ru.selvinia.klibs.rules.structure.unit.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.StructureViolation

/**
 * The nesting rule of the project units: a unit's directory never holds another unit, so the
 * directory of a context is a container with no build file, and the units of a split context live
 * in the directories next to each other, not inside one another.
 */
class NestedUnit : StructureCheck {

    override fun check(unit: BuildUnit): List<StructureViolation> {
        // The root directory holds every unit, so checking it would report them all.
        if (unit.isRoot) return emptyList()
        // Depth 1 is the unit's direct children, so with MAX_DEPTH 3 the search reaches three
        // levels down. The paths are made relative with forward slashes on every OS and sorted for
        // a stable order.
        return findNestedUnits(unit.directory, depth = 1)
            .map { nested -> nested.relativeTo(unit.directory).invariantSeparatorsPath }
            .sorted()
            .map { nestedPath ->
                StructureViolation(
                    rule = RULE,
                    path = nestedPath,
                    subject = nestedPath,
                    message = "Move the unit in $nestedPath out of ${unit.path}: a unit's directory never holds " +
                        "another unit, a split context's directory is a container with no build file."
                )
            }
    }

    /**
     * A nested unit is a directory that holds a build file: directories without one are searched
     * further down, skipping build outputs, sources and hidden directories.
     *
     * @param directory the directory to search in
     * @param depth the depth from the unit, the search stops past [MAX_DEPTH]
     */
    private fun findNestedUnits(directory: File, depth: Int): List<File> {
        if (depth > MAX_DEPTH) return emptyList()
        // listFiles gives null when the directory can't be read, and that counts as holding
        // nothing.
        return directory.listFiles().orEmpty()
            .filter { child -> child.isDirectory && child.name !in SKIPPED && !child.name.startsWith(".") }
            .flatMap { child ->
                if (isUnitDirectory(child)) listOf(child) else findNestedUnits(child, depth + 1)
            }
    }

    private fun isUnitDirectory(directory: File): Boolean {
        return BUILD_FILES.any { buildFile -> File(directory, buildFile).isFile }
    }

    private companion object {
        const val RULE = "NestedUnit"
        const val MAX_DEPTH = 3

        @JvmField
        val BUILD_FILES = listOf("build.gradle.kts", "build.gradle")

        @JvmField
        val SKIPPED = setOf("build", "src")
    }
}
