/*
 * Writes an API ownership report by running a separate Java program. The action refuses to run
 * under configuration-on-demand, writes the unit metadata lines to a TSV file in the task's
 * temporary directory, and starts `ApiOwnershipCli` on `konsistClasspath`. The program receives
 * that file and the report path. The task never reads `sources`; they are tracked as inputs so
 * that editing them makes the task run again.
 */
package ru.selvinia.klibs.rules.gradle.linter.task.gradle

import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because = "The advisory report includes absolute source roots for coverage review",
)
internal abstract class ApiOwnershipReportTask : DefaultTask() {

    @get:Input
    abstract val configurationOnDemand: Property<Boolean>

    /** Unit metadata lines, written sorted to a TSV file for the report CLI. */
    @get:Input
    abstract val unitMetadata: ListProperty<String>

    /** Classpath the report CLI runs with. */
    @get:Classpath
    abstract val konsistClasspath: ConfigurableFileCollection

    /** Sources tracked as task inputs; this task never reads them itself. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val sources: ConfigurableFileCollection

    @get:OutputFile
    abstract val reportFile: RegularFileProperty

    @get:Inject
    abstract val execOperations: ExecOperations

    @TaskAction
    fun writeReport() {
        // Configuration-on-demand may leave sibling projects unconfigured, so their metadata lines
        // could be missing. The task fails rather than write a partial report.
        if (configurationOnDemand.get()) {
            throw GradleException(
                "Refusing incomplete API ownership report: configuration-on-demand may omit sibling projects. " +
                    "Run with --no-configure-on-demand.",
            )
        }
        val metadata = temporaryDir.resolve("ownership-units.tsv")
        // Sorting makes the file content independent of the order in which the lines were
        // collected. An empty list writes an empty file.
        metadata.writeText(unitMetadata.get().sorted().joinToString(separator = "\n"))
        // The program runs in its own JVM. Gradle's default exit-value check fails this task if
        // the program exits with a nonzero code.
        execOperations.javaexec {
            it.classpath = konsistClasspath
            it.mainClass.set("ru.selvinia.klibs.rules.konsist.ownership.konsist.ApiOwnershipCli")
            // The program takes the metadata path first and the report path second, both absolute.
            it.args(metadata.absolutePath, reportFile.get().asFile.absolutePath)
        }
        logger.lifecycle("API ownership review: ${reportFile.get().asFile}")
    }
}
