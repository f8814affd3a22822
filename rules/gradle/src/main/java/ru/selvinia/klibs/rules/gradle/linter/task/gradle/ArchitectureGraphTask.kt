/*
 * Validates the dependency graph between build units using only the metadata lines. Each line is
 * split on tabs into a path, an encoded unit context and project dependency paths. One `BuildUnit`
 * is built per line, and all units share a single path-to-context map. `findGraphViolations`
 * decides what fails, and the violation messages are joined, one per line, into one exception.
 */
package ru.selvinia.klibs.rules.gradle.linter.task.gradle

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.core.unit.util.toUnitContext
import ru.selvinia.klibs.rules.gradle.linter.util.findGraphViolations
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

@DisableCachingByDefault(
    because = "The graph is cheap to compute from its dependency metadata",
)
internal abstract class ArchitectureGraphTask : DefaultTask() {

    /**
     * Build-unit metadata, one line per unit: `<path>\t<unitContext>\t<dependency>\t...`.
     */
    @get:Input
    abstract val unitMetadata: ListProperty<String>

    @TaskAction
    fun check() {
        // This map lets a unit look up its dependencies' contexts by path. If a path appears
        // twice, the later line's context wins. Every line needs at least two fields, otherwise
        // `parts[1]` throws.
        val contexts = buildMap {
            unitMetadata.get().forEach { metadata ->
                val parts = metadata.split("\t")
                put(parts[0], parts[1].toUnitContext())
            }
        }
        val units = unitMetadata.get().map { metadata ->
            val parts = metadata.split("\t")
            val path = parts.first()
            val unitContext = parts[1].toUnitContext()
            BuildUnit(
                path = path,
                directory = File("/"),
                isEntryPoint = unitContext.kind == UnitKind.ENTRY_POINT,
                isRoot = path == ":",
                projectDependencies = parts.drop(2).toSet(),
                isLibrary = unitContext.publishedLibrary,
                context = unitContext,
                dependencyContexts = contexts,
            )
        }
        val violations = units.findGraphViolations()
        // With no violations the task finishes normally. Otherwise the joined messages become the
        // failure text.
        if (violations.isEmpty()) return
        throw GradleException(violations.joinToString(separator = "\n", transform = StructureViolation::message))
    }
}
