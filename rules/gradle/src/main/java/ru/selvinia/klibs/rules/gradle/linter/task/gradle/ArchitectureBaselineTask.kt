/*
 * Writes the accepted baseline. It contains the baseline key of every current finding, with
 * duplicates removed, sorted, one per line, and each line ends with a newline.
 */
package ru.selvinia.klibs.rules.gradle.linter.task.gradle

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import ru.selvinia.klibs.rules.gradle.linter.model.ArchitectureFinding

@DisableCachingByDefault(
    because = "The baseline is a source file of the project, not a build output to cache",
)
internal abstract class ArchitectureBaselineTask : ArchitectureTask() {

    @get:OutputFile
    abstract val baselineFile: RegularFileProperty

    @TaskAction
    fun writeBaseline() {
        val keys = findFindings().map(ArchitectureFinding::baselineKey).distinct().sorted()
        val file = baselineFile.get().asFile
        // With no findings the file is deleted rather than left empty. The check task skips paths
        // that are not files, so it then accepts nothing.
        if (keys.isEmpty()) {
            file.delete()
            return
        }
        file.writeText(keys.joinToString(separator = "") { "$it\n" })
    }
}
