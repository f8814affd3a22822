package ru.selvinia.klibs.rules.structure.nesting.structure

import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation
import java.io.File

/**
 * ContainerSources — sources belong to units, never to a container they sit
 * above.
 *
 *   Move the sources of ${path}/src into a unit.
 *
 * Fail: `modules/auth/src/commonMain/kotlin/.../One.kt` is sources of the
 * container `modules/auth` — a container holds units, its code belongs to a
 * unit inside it.
 * Pass: `modules/auth/legacy/src/commonMain/kotlin/.../Legacy.kt` — sources
 * of the unit `:modules:auth:legacy`.
 *
 * Detects only container sources under the root and above the unit; the unit
 * directory itself and the root are not checked here.
 */
public class ContainerSources(private val rootDirectory: File) : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        if (unit.isRoot) return emptyList()
        // Both sides are canonical, so the != and startsWith tests compare resolved paths rather
        // than spellings that differ by "..", links or trailing separators.
        val root = rootDirectory.canonicalFile

        // Walks upward from the parent, so the unit's own src is never reported. For
        // modules/auth/legacy it visits modules/auth, then modules, and stops before the root or
        // at the first directory outside it.
        return generateSequence(unit.directory.canonicalFile.parentFile) { it.parentFile }
            .takeWhile { directory -> directory != root && directory.startsWith(root) }
            .filter { directory -> File(directory, SOURCES).isDirectory }
            .map { directory ->
                val container = directory.relativeTo(root).invariantSeparatorsPath
                // There is one violation per container that has a src directory. Both path and
                // subject are keyed by that container's path relative to the root.
                StructureViolation(
                    rule = RULE,
                    path = "$container/$SOURCES",
                    subject = container,
                    message = buildString {
                        append("Move the sources of $container/$SOURCES into a unit: ")
                        append("the container $container above ${unit.path} holds units only.")
                    }
                )
            }.toList()
    }

    private companion object {
        const val RULE = "ContainerSources"
        const val SOURCES = "src"
    }
}
