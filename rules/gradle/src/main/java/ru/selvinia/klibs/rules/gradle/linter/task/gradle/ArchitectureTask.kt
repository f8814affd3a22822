/*
 * Collects architecture findings for one build unit from three sources and merges them. The first
 * source is a Konsist command-line run in a separate JVM, which writes a report into the task's
 * temporary directory. The second is in-process structure checks over a BuildUnit, and the third
 * is findings already serialized into the task's inputs. Subclasses call findFindings, which
 * decodes the unit context, runs both checkers and drops any finding whose rule the unit policy
 * disables. Source directories come from the unit's compilations when it has any, otherwise from
 * the src/<set>/<language> layout on disk.
 */
package ru.selvinia.klibs.rules.gradle.linter.task.gradle

import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.IgnoreEmptyDirectories
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.core.unit.util.encode
import ru.selvinia.klibs.rules.core.unit.util.toUnitContext
import ru.selvinia.klibs.rules.gradle.linter.model.ArchitectureFinding
import ru.selvinia.klibs.rules.structure.buildfile.structure.RootBuildSubprojects
import ru.selvinia.klibs.rules.structure.graph.structure.ApiUnitDependency
import ru.selvinia.klibs.rules.structure.graph.structure.EntryPointDependency
import ru.selvinia.klibs.rules.structure.graph.structure.PluginImplUnit
import ru.selvinia.klibs.rules.structure.graph.structure.TechnologyDependency
import ru.selvinia.klibs.rules.structure.graph.structure.UnitDependency
import ru.selvinia.klibs.rules.structure.nesting.structure.ContainerSources
import ru.selvinia.klibs.rules.structure.nesting.structure.NestedUnit
import ru.selvinia.klibs.rules.structure.nesting.structure.PlatformSourceSetUnit
import ru.selvinia.klibs.rules.structure.nesting.structure.ProjectDirMatchesPath
import ru.selvinia.klibs.rules.structure.nesting.structure.RootSources
import ru.selvinia.klibs.rules.structure.nesting.structure.UnitPath
import ru.selvinia.klibs.rules.structure.readme.structure.UnitReadme
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.structure.StructureChecker

@DisableCachingByDefault(because = "An abstract base: each concrete task declares its own caching")
internal abstract class ArchitectureTask : DefaultTask() {

    /**
     * Becomes the classpath of the Konsist JVM, so its jar contents are tracked as an input.
     */
    @get:Classpath
    abstract val konsistClasspath: ConfigurableFileCollection

    /**
     * Relative path sensitivity keeps the task up to date when the checkout moves, and empty
     * directories do not count as a change.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:IgnoreEmptyDirectories
    abstract val sources: ConfigurableFileCollection

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:IgnoreEmptyDirectories
    abstract val dependencySources: ConfigurableFileCollection

    /**
     * Not tracked as an input. It is the Konsist project directory and the root of the fallback
     * source layout.
     */
    @get:Internal
    abstract val projectDirectory: DirectoryProperty

    @get:Internal
    abstract val rootDirectory: DirectoryProperty

    @get:Input
    abstract val projectPath: Property<String>

    /**
     * An encoded UnitContext that is decoded with toUnitContext before any check runs.
     */
    @get:Input
    abstract val unitContext: Property<String>

    /**
     * Each entry is a project path and an encoded context separated by a tab. An entry without a
     * tab fails when its second field is read.
     */
    @get:Input
    abstract val unitMetadata: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val rootPackage: Property<String>

    @get:Input
    abstract val rootOfBuild: Property<Boolean>

    @get:Input
    abstract val conventionPlugin: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val androidNamespace: Property<String>

    @get:Input
    abstract val entryPointWords: SetProperty<String>

    @get:Input
    abstract val technologyWords: SetProperty<String>

    @get:Input
    abstract val pluralConcepts: SetProperty<String>

    @get:Input
    abstract val platformClasses: SetProperty<String>

    @get:Input
    abstract val extensionKinds: SetProperty<String>

    /**
     * Gradle project paths such as ":feature:login". They feed the BuildUnit and the Konsist
     * dependency arguments.
     */
    @get:Input
    abstract val projectDependencies: SetProperty<String>

    /**
     * Each entry is one serialized finding, parsed with ArchitectureFinding.parse.
     */
    @get:Input
    abstract val buildFindings: ListProperty<String>

    @get:Inject
    abstract val execOperations: ExecOperations

    /** Source-set directories (`src/<set>/<language>`), restricted to test or non-test sets by [isTest]. */
    private fun sourceDirectories(unitDirectory: File, isTest: Boolean): List<File> {
        // A missing src directory makes listFiles return null, which becomes an empty list. A set
        // whose name contains "test" in any case, such as androidUnitTest, counts as a test set;
        // commonMain does not. Sorting keeps argument order stable.
        return File(unitDirectory, SOURCE_ROOT)
            .listFiles()
            .orEmpty()
            .filter(File::isDirectory)
            .filter { sourceSet -> sourceSet.name.contains(TEST_MARKER, ignoreCase = true) == isTest }
            .flatMap { sourceSet -> LANGUAGE_DIRECTORIES.map { language -> File(sourceSet, language) } }
            .filter(File::isDirectory)
            .sortedBy(File::getPath)
    }

    /** Source directories taken from the unit's compilations; falls back to the project directory layout. */
    private fun sourceDirectories(context: UnitContext, isTest: Boolean): List<File> {
        // A unit with no compilations falls back to the on-disk layout of the project directory.
        if (context.compilations.isEmpty()) return sourceDirectories(projectDirectory.get().asFile, isTest)
        // Main directories are the union of every source set of every non-test compilation.
        val main = context.compilations.filterNot(UnitContext.Compilation::test)
            .flatMap { compilation -> compilation.sourceSets.values.flatten() }
            .toSet()
        val selected = if (isTest) {
            context.compilations.filter(UnitContext.Compilation::test)
                .flatMap { compilation -> compilation.sourceSets.values.flatten() }
                .toSet() - main
        } else {
            main
        }
        return selected.map(::File).filter(File::isDirectory).sortedBy(File::getPath)
    }

    /**
     * Finds the first compilation source set that lists this directory's absolute path. Otherwise
     * it uses the parent directory name, so src/commonMain/kotlin becomes "commonMain".
     */
    private fun sourceSetName(context: UnitContext, directory: File): String = context.compilations
        .asSequence()
        .flatMap { compilation -> compilation.sourceSets.entries.asSequence() }
        .firstOrNull { (_, directories) -> directory.absolutePath in directories }
        ?.key
        ?: directory.parentFile.name

    private fun dependencyArguments(): List<String> {
        val root = rootDirectory.get().asFile
        return projectDependencies.get().sorted()
            .map { projectPath ->
                val relative = projectPath.removePrefix(":").replace(':', '/')
                File(root, relative)
            }
            .flatMap { unitDirectory -> sourceDirectories(unitDirectory, false) }
            .flatMap { directory -> listOf(DEPENDENCY_OPTION, directory.absolutePath) }
    }

    /**
     * Each value becomes an option-and-value pair in sorted order. For example, technology words
     * {"room", "ktor"} give --technology-word ktor --technology-word room.
     */
    private fun wordArguments(): List<String> = mapOf(
        "--entry-point-word" to entryPointWords.get(),
        "--technology-word" to technologyWords.get(),
        "--plural-concept" to pluralConcepts.get(),
        "--platform-class" to platformClasses.get(),
        "--extension-kind" to extensionKinds.get()
    ).flatMap { (option, values) ->
        values.sorted().flatMap { value -> listOf(option, value) }
    }

    /**
     * Required options come first, then the optional package and namespace only when set, then the
     * source directories, words and dependencies.
     */
    private fun konsistArguments(
        context: UnitContext,
        mainDirectories: List<File>,
        reportFile: File
    ): List<String> = buildList {
        add("--project-dir")
        add(projectDirectory.get().asFile.absolutePath)
        add("--unit-kind")
        add(context.kind.cliName)
        add("--unit-context")
        add(context.encode())
        add("--report")
        add(reportFile.absolutePath)
        add("--unit-path")
        add(projectPath.get())
        rootPackage.orNull?.let { packageName ->
            add("--root-package")
            add(packageName)
        }
        androidNamespace.orNull?.let { namespace ->
            add("--android-namespace")
            add(namespace)
        }
        mainDirectories.forEach { directory ->
            add("--main")
            // Each directory is passed as name=path, for example --main
            // commonMain=/abs/src/commonMain/kotlin.
            add("${sourceSetName(context, directory)}=${directory.absolutePath}")
        }
        sourceDirectories(context, true).forEach { directory ->
            add("--test")
            add("${sourceSetName(context, directory)}=${directory.absolutePath}")
        }
        addAll(wordArguments())
        addAll(dependencyArguments())
    }

    private fun runKonsist(context: UnitContext): List<ArchitectureFinding> {
        val mainDirectories = sourceDirectories(context, false)
        // The root of the build and a unit with no main sources skip Konsist entirely, so no
        // report is read.
        if (rootOfBuild.get() || mainDirectories.isEmpty()) return emptyList()
        // temporaryDir belongs to this task, so concurrent units do not share a report file.
        val reportFile = File(temporaryDir, KONSIST_REPORT)
        // Runs the CLI in a forked JVM. By default, Gradle fails the task on a non-zero exit
        // before the report is read.
        execOperations.javaexec {
            it.classpath = konsistClasspath
            it.mainClass.set(KONSIST_MAIN_CLASS)
            it.args(konsistArguments(context, mainDirectories, reportFile))
        }
        // Blank report lines are dropped. Every other line must parse as a finding.
        return reportFile.readLines()
            .filter(String::isNotBlank)
            .map(ArchitectureFinding.Companion::parse)
    }

    private fun runStructureChecks(context: UnitContext): List<ArchitectureFinding> {
        val contexts = unitMetadata.get().associate { entry ->
            val fields = entry.split("\t")
            // Keys the map by project path so checks can look up each dependency's context.
            fields[0] to fields[1].toUnitContext()
        }
        val unit = BuildUnit(
            path = projectPath.get(),
            directory = projectDirectory.get().asFile,
            isEntryPoint = context.kind == UnitKind.ENTRY_POINT,
            isRoot = rootOfBuild.get(),
            projectDependencies = projectDependencies.get(),
            isLibrary = context.publishedLibrary,
            context = context,
            dependencyContexts = contexts,
            isConventionPlugin = conventionPlugin.get()
        )
        // Every rule here checks this single unit in isolation.
        val checker = StructureChecker(
            listOf(
                ApiUnitDependency(),
                ContainerSources(rootDirectory.get().asFile),
                EntryPointDependency(),
                NestedUnit(),
                PlatformSourceSetUnit(),
                ProjectDirMatchesPath(rootDirectory.get().asFile),
                RootBuildSubprojects(),
                RootSources(),
                TechnologyDependency(),
                UnitDependency(),
                UnitPath(),
                UnitReadme()
            )
        )
        // PluginImplUnit takes a list of units but gets only this one. Both result sets are copied
        // into ArchitectureFinding.
        return (checker.check(unit) + PluginImplUnit().check(listOf(unit))).map { finding ->
            ArchitectureFinding(finding.rule, finding.path, finding.subject, finding.message)
        }
    }

    protected fun findFindings(): List<ArchitectureFinding> {
        val context = unitContext.get().toUnitContext()
        val parsedBuildFindings = buildFindings.get().map(ArchitectureFinding.Companion::parse)
        // Findings are concatenated as Konsist, then structure, then build findings, without
        // de-duplication. The disabled-rules filter applies to all three alike.
        return (runKonsist(context) + runStructureChecks(context) + parsedBuildFindings)
            .filterNot { finding -> finding.rule in context.policy.checks.disabledRules }
    }

    private companion object {
        const val SOURCE_ROOT = "src"
        const val DEPENDENCY_OPTION = "--dependency"
        const val TEST_MARKER = "test"
        const val KONSIST_REPORT = "konsist.tsv"
        /**
         * Entry point of the Konsist command line, loaded from konsistClasspath.
         */
        const val KONSIST_MAIN_CLASS = "ru.selvinia.klibs.rules.konsist.cli.konsist.KonsistCli"
        /**
         * Only these language directories under each source set are scanned in the fallback
         * layout.
         */
        val LANGUAGE_DIRECTORIES = listOf("kotlin", "java")
    }
}
