/*
 * Applies the architecture linter to a Gradle project by wiring Detekt, a Konsist-based check and
 * a baseline task to a shared picture of the whole build. Each project builds a lazy unit context
 * and, once every project is evaluated, adds a unit line and an ownership line to one shared build
 * service whose parameters every project reaches through graphParameters. The Detekt settings
 * task, the check task and the baseline task all read that unit context. The check and baseline
 * tasks get the same inputs through configureFrom. Only the root project registers the graph check
 * and the API ownership report, which read the lines every project contributed, so those lines
 * must be added before those tasks run.
 */
package ru.selvinia.klibs.rules.gradle.linter.plugin.gradle

import dev.detekt.gradle.Detekt
import java.io.File
import java.io.StringReader
import java.util.Properties
import org.gradle.api.GradleException
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.ResolvableConfiguration
import org.gradle.api.file.FileCollection
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.attributes.Bundling
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.LibraryElements
import org.gradle.api.attributes.Usage
import org.gradle.api.attributes.java.TargetJvmEnvironment
import org.gradle.language.base.plugins.LifecycleBasePlugin
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.util.encode
import ru.selvinia.klibs.rules.core.unit.util.toUnitContext
import ru.selvinia.klibs.rules.gradle.detekt.extension.model.DetektRulesExtension
import ru.selvinia.klibs.rules.gradle.detekt.plugin.gradle.DetektPlugin
import ru.selvinia.klibs.rules.gradle.detekt.service.DetektConfigService
import ru.selvinia.klibs.rules.gradle.linter.extension.model.LinterExtension
import ru.selvinia.klibs.rules.gradle.linter.model.AndroidVariantSources
import ru.selvinia.klibs.rules.gradle.linter.service.ArchitectureGraphService
import ru.selvinia.klibs.rules.gradle.linter.task.gradle.ApiOwnershipReportTask
import ru.selvinia.klibs.rules.gradle.linter.task.gradle.ArchitectureBaselineTask
import ru.selvinia.klibs.rules.gradle.linter.task.gradle.ArchitectureCheckTask
import ru.selvinia.klibs.rules.gradle.linter.task.gradle.ArchitectureGraphTask
import ru.selvinia.klibs.rules.gradle.linter.task.gradle.ArchitectureTask
import ru.selvinia.klibs.rules.gradle.linter.task.gradle.DetektSettingsTask
import ru.selvinia.klibs.rules.gradle.linter.util.androidNamespace
import ru.selvinia.klibs.rules.gradle.linter.util.dependencyInputs
import ru.selvinia.klibs.rules.gradle.linter.util.explicitApiMode
import ru.selvinia.klibs.rules.gradle.linter.util.findBuildFindings
import ru.selvinia.klibs.rules.gradle.linter.util.findUnitTechnologyWords
import ru.selvinia.klibs.rules.gradle.linter.util.hasMikroCoreInCatalog
import ru.selvinia.klibs.rules.gradle.linter.util.productionProjectDependencies
import ru.selvinia.klibs.rules.gradle.linter.util.readUnitBuild
import ru.selvinia.klibs.rules.gradle.linter.util.readUnitContext
import ru.selvinia.klibs.rules.gradle.linter.util.registerAndroidVariantSources
import ru.selvinia.klibs.rules.gradle.linter.util.toLine
import ru.selvinia.klibs.rules.gradle.util.hasKotlinPlugin

/**
 * Merges the KLibs architecture rules onto any project that applies it.
 *
 * Detekt runs with the architecture rules, [ArchitectureCheckTask] checks the package
 * layout and the unit structure, and the root project also gets the whole-build graph
 * reports. A baseline of violations that are accepted but not yet removed is kept in
 * `architecture-baseline.txt`; see [ArchitectureBaselineTask].
 */
public class LinterPlugin : Plugin<Project> {

    /**
     * Reads a packaged resource, failing with a plain message on a broken plugin
     * jar instead of a bare null from the classloader.
     */
    private fun readResource(name: String): String =
        javaClass.classLoader.getResourceAsStream(name)?.use { it.readBytes().decodeToString() }
            ?: throw GradleException("$name is missing from the gradle plugin jar")

    /** The rules version packaged in the plugin jar. */
    private fun readRulesVersion(): String {
        val properties = Properties()
        // The resource text goes through a StringReader so Properties parses it in the usual
        // key=value format.
        properties.load(StringReader(readResource(RULES_VERSION_FILE)))
        return properties.getProperty("version")
    }

    /**
     * Explicit-api compiler flags for detekt, taken from the project's explicit-api mode.
     * Empty for projects without the Kotlin plugin.
     */
    private fun Project.explicitApiArguments(): List<String> {
        if (!hasKotlinPlugin()) return emptyList()
        // No explicit-api mode gives no flag; a mode that renders as strict gives the single
        // argument -Xexplicit-api=strict.
        val mode = explicitApiMode() ?: return emptyList()
        return listOf("-Xexplicit-api=$mode")
    }

    /** The parameters of the shared graph-contribution service, registered on first use. */
    private fun Project.graphParameters(): ArchitectureGraphService.Parameters {
        // The configure action is empty, so the first project to get here creates the service and
        // later calls reuse it; the parameters start empty and are filled through add and set
        // calls made later.
        gradle.sharedServices.registerIfAbsent(GRAPH_SERVICE_NAME, ArchitectureGraphService::class.java) { }
        // The lookup cannot miss right after registerIfAbsent. The cast is needed because the
        // registration exposes its parameters under a general type. Every project gets the same
        // Parameters object back, and that object is how contributions are shared.
        return requireNotNull(gradle.sharedServices.registrations.findByName(GRAPH_SERVICE_NAME))
            .parameters as ArchitectureGraphService.Parameters
    }

    /**
     * Wires the architecture rules into Detekt: the rule jar, the shared architecture
     * config, the per-project settings file and the explicit-api flags.
     */
    private fun Project.configureDetekt(
        rulesVersion: String,
        unitContext: Provider<UnitContext>,
    ) {
        // The rule jar is always the same version as the packaged rules version, so rules and
        // plugin cannot drift apart.
        dependencies.add("detektPlugins", "$RULES_GROUP:detekt:$rulesVersion")

        // One architecture config file for the whole build, written by a shared service.
        val architectureConfig = gradle.sharedServices.registerIfAbsent(
            CONFIG_SERVICE_NAME,
            DetektConfigService::class.java,
        ) { service ->
            service.parameters.content.set(provider { readResource(ARCHITECTURE_CONFIG_FILE_NAME) })
            // The file sits under the root project's build directory, so all projects point to one
            // path; only the first caller's configure action sets it.
            service.parameters.configFile.fileValue(
                isolated.rootProject.projectDirectory.file("build/detekt/$ARCHITECTURE_CONFIG_FILE_NAME").asFile,
            )
        }
        // Kept as a provider, so nothing is written or resolved during configuration.
        val architectureConfigFile = architectureConfig.map { it.configFile }

        // The project's own settings, computed from its unit context.
        val settingsTask = tasks.register(DETEKT_SETTINGS_TASK_NAME, DetektSettingsTask::class.java) { task ->
            task.technologyWords.set(unitContext.map { it.technologyWords })
            // The task gets both the technology words and the full encoded context; both are
            // derived from the same lazy provider.
            task.unitContext.set(unitContext.map { it.encode() })
            // Evaluated lazily: true exactly when hasMikroCoreInCatalog returns false.
            task.inlineCancellationCheck.set(provider { !hasMikroCoreInCatalog() })
            task.configFile.set(layout.buildDirectory.file("detekt/$DETEKT_SETTINGS_FILE_NAME"))
            // Both outputs are per project, in that project's own build/detekt directory.
            task.unitContextFile.set(layout.buildDirectory.file("detekt/unit-context.txt"))
        }
        // Mapping through the task provider keeps the task dependency, so any consumer of
        // settingsFile causes the settings task to run first.
        val settingsFile = settingsTask.flatMap { it.configFile }

        // The shared architecture config comes first and the project's settings second in
        // ruleConfigs.
        extensions.getByType(DetektRulesExtension::class.java).ruleConfigs.from(architectureConfigFile, settingsFile)

        // Wrapped in a provider so the explicit-api mode is read when Detekt reads its arguments,
        // after the build script has had a chance to set it.
        val compilationArgs = provider { explicitApiArguments() }
        // configureEach also reaches Detekt tasks registered after this point.
        tasks.withType(Detekt::class.java).configureEach { task ->
            task.usesService(architectureConfig)
            // The unit context file is an input of every detekt task.
            task.inputs.file(settingsTask.flatMap { it.unitContextFile })
                .withPropertyName("architectureUnitContext")
                .withPathSensitivity(PathSensitivity.NONE)
            // Explicit-api flags apply to production tasks only, not to test tasks.
            if (!TEST_TASK_TOKEN.containsMatchIn(task.name)) {
                // With TEST_TASK_TOKEN, detektTest and detektTestFixtures count as test tasks and
                // get no flags, while detektMain gets them.
                task.freeCompilerArgs.addAll(compilationArgs)
            }
        }
    }

    /**
     * The resolvable classpath of the Konsist rules suite, in the same version as the rules.
     */
    private fun Project.konsistClasspath(rulesVersion: String): NamedDomainObjectProvider<ResolvableConfiguration> {
        // A dependency scope that only declares the Konsist suite of the same rules version; it
        // cannot be resolved by itself.
        val suite = configurations.dependencyScope(KONSIST_CONFIGURATION) { scope ->
            scope.dependencies.add(dependencies.create("$RULES_GROUP:konsist:$rulesVersion"))
        }
        // Resolved as a standard JVM runtime library jar.
        return configurations.resolvable("klibsArchitectureKonsistClasspath") { classpath ->
            classpath.extendsFrom(suite.get())
            // These attributes pick the Java runtime jar variant of the suite and its dependencies
            // when the classpath is resolved.
            classpath.attributes { attributes ->
                attributes.attribute(Usage.USAGE_ATTRIBUTE, objects.named(Usage::class.java, Usage.JAVA_RUNTIME))
                attributes.attribute(Category.CATEGORY_ATTRIBUTE, objects.named(Category::class.java, Category.LIBRARY))
                attributes.attribute(
                    LibraryElements.LIBRARY_ELEMENTS_ATTRIBUTE,
                    objects.named(LibraryElements::class.java, LibraryElements.JAR)
                )
                attributes.attribute(Bundling.BUNDLING_ATTRIBUTE, objects.named(Bundling::class.java, Bundling.EXTERNAL))
                attributes.attribute(
                    TargetJvmEnvironment.TARGET_JVM_ENVIRONMENT_ATTRIBUTE,
                    objects.named(TargetJvmEnvironment::class.java, TargetJvmEnvironment.STANDARD_JVM)
                )
            }
        }
    }

    /**
     * The project's sources, its README and its build scripts, as read by the
     * architecture tasks.
     */
    private fun Project.architectureInputs(): FileCollection = fileTree(projectDir) { tree ->
        tree.include("src/**/*.kt", "src/**/*.java", "README.md", "**/build.gradle.kts", "**/build.gradle")
        // Build outputs and Gradle caches are excluded so that generated files are not counted as
        // inputs and do not trigger reruns.
        tree.exclude("**/build/**", "**/.gradle/**")
    }

    /** Every bit of configuration and input wired identically into both architecture tasks. */
    private fun Project.configureFrom(
        task: ArchitectureTask,
        extension: LinterExtension,
        unitContext: Provider<UnitContext>,
        konsistClasspath: NamedDomainObjectProvider<ResolvableConfiguration>,
    ) {
        // Called for both the check and the baseline task, so the two see identical inputs and
        // compute the same violations.
        task.group = JavaBasePlugin.VERIFICATION_GROUP
        task.konsistClasspath.from(konsistClasspath)
        task.sources.from(architectureInputs())
        // Lazy, so dependency inputs are collected when the task reads them rather than while the
        // build script is still declaring dependencies.
        task.dependencySources.from(provider { dependencyInputs() })
        task.projectDirectory.set(layout.projectDirectory)
        task.rootDirectory.set(isolated.rootProject.projectDirectory)
        task.projectPath.set(path)
        task.unitContext.set(unitContext.map { it.encode() })
        // Read lazily from the shared service, so the task sees the unit lines added by every
        // project in the projectsEvaluated callbacks.
        task.unitMetadata.set(graphParameters().unitMetadata.map { metadata -> metadata })
        task.rootPackage.set(extension.rootPackage)
        task.androidNamespace.set(provider { androidNamespace() })
        task.entryPointWords.set(extension.entryPointWords)
        task.technologyWords.set(findUnitTechnologyWords(extension))
        task.pluralConcepts.set(extension.pluralConcepts)
        task.platformClasses.set(extension.platformClasses)
        task.extensionKinds.set(extension.extensionKinds)
        // True only when this project is the root project.
        task.rootOfBuild.set(path == isolated.rootProject.path)
        // A project applying kotlin-dsl or groovy-gradle-plugin builds convention plugins.
        task.conventionPlugin.set(
            provider {
                // Checked lazily, so plugins applied after this plugin are still seen.
                pluginManager.hasPlugin("org.gradle.kotlin.kotlin-dsl") ||
                    pluginManager.hasPlugin("groovy-gradle-plugin")
            }
        )
        // Computed when the task reads it, after the project's dependencies are declared.
        task.projectDependencies.set(provider { productionProjectDependencies() })
    }

    /**
     * Contributes this project's unit context to the shared graph service and
     * returns it as a lazy provider.
     */
    private fun Project.configureGraphContribution(
        extension: LinterExtension,
        androidVariants: List<AndroidVariantSources>,
    ): Provider<UnitContext> {
        // The shared product kind property; the root project sets it in afterEvaluate.
        val productKind = project.graphParameters().productKind
        val unitContext = provider {
            // Queried lazily, so productKind.orNull reflects the root project's value if that has
            // been set by the time the provider is read.
            project.readUnitContext(extension, productKind.orNull, androidVariants = androidVariants)
        }

        // The root project's configured product kind becomes the build's product kind.
        afterEvaluate { evaluated ->
            val parameters = evaluated.graphParameters()
            // Only the root project may set the build's product kind; a null configuredProductKind
            // leaves the property unchanged.
            if (evaluated.path == evaluated.isolated.rootProject.path) {
                extension.configuredProductKind?.let(parameters.productKind::set)
            }
        }

        // Once all projects are evaluated, each one adds its unit line and its ownership line.
        gradle.projectsEvaluated {
            val parameters = graphParameters()
            // Read again here, with the product kind as it stands after every project has been
            // evaluated.
            val unit = project.readUnitContext(extension, parameters.productKind.orNull, false, androidVariants)

            val productionDependencies = project.productionProjectDependencies()
            // For a project :app whose production dependencies are :core and :data, the line is
            // :app, the encoded unit, :core and :data, joined by tabs.
            val line = buildString {
                append(path)
                append('\t')
                append(unit.encode())
                for (dependency in productionDependencies) {
                    append('\t')
                    append(dependency)
                }
            }
            // Both additions happen under a lock on the shared parameters object, so they do not
            // interleave with another project's additions made under the same lock.
            synchronized(parameters) {
                parameters.unitMetadata.add(line)
                // Fields are path, absolute project directory and encoded unit; the ownership
                // report later reads the third field.
                parameters.ownershipMetadata.add(
                    listOf(path, projectDir.absolutePath, unit.encode()).joinToString("\t")
                )
            }
        }

        return unitContext
    }

    /**
     * The whole-build graph reports, wired onto the root project only: they read every
     * project's contribution to the shared graph service.
     */
    private fun Project.configureGraphReports(
        konsistClasspath: NamedDomainObjectProvider<ResolvableConfiguration>,
    ) {
        // Reads the same shared unit lines that every project contributes.
        tasks.register(GRAPH_CHECK_TASK_NAME, ArchitectureGraphTask::class.java) { task ->
            task.description = "Checks that the unit graph is acyclic and that nothing depends on an entry point"
            task.unitMetadata.set(graphParameters().unitMetadata.map { metadata -> metadata })
        }
        // withType also fires if the lifecycle plugin is applied later. check then depends on the
        // graph task by name.
        plugins.withType(LifecycleBasePlugin::class.java) {
            tasks.named(JavaBasePlugin.CHECK_TASK_NAME) { task ->
                task.dependsOn(GRAPH_CHECK_TASK_NAME)
            }
        }

        tasks.register(OWNERSHIP_REPORT_TASK_NAME, ApiOwnershipReportTask::class.java) { task ->
            task.group = JavaBasePlugin.VERIFICATION_GROUP
            task.description = "Reports API declarations with a sole sibling implementation consumer for manual review"
            // Records whether configure-on-demand is on.
            task.configurationOnDemand.set(gradle.startParameter.isConfigureOnDemand)
            if (gradle.startParameter.isConfigureOnDemand) {
                // With configure-on-demand, projects that are not configured add no ownership
                // lines.
                task.notCompatibleWithConfigurationCache("API ownership reports require all projects configured")
            }
            // Sorted so the task input does not depend on the order in which projects added their
            // lines.
            val metadata = graphParameters().ownershipMetadata.map { it.sorted() }
            task.unitMetadata.set(metadata)
            task.konsistClasspath.from(konsistClasspath)
            // The existing production source directories of every contributed unit.
            task.sources.from(
                metadata.map { entries ->
                    entries
                        .flatMap { entry -> entry.split('\t')[2].toUnitContext().compilations }
                        .filterNot { it.test }
                        .flatMap { it.sourceSets.values.flatten() }
                        .distinct()
                        .map(::File)
                        .filter(File::isDirectory)
                }
            )
            // The report is written under the root project's build directory.
            task.reportFile.set(layout.buildDirectory.file("reports/architecture/api-ownership.txt"))
        }
    }

    /** Hangs [checkTask] onto `check` the moment the lifecycle plugin is present. */
    private fun Project.attachCheckTask(checkTask: TaskProvider<ArchitectureCheckTask>) {
        // The same deferred hook as for the graph task. Projects that never apply the lifecycle
        // plugin get no check dependency.
        plugins.withType(LifecycleBasePlugin::class.java) {
            tasks.named(JavaBasePlugin.CHECK_TASK_NAME) { task ->
                task.dependsOn(checkTask)
            }
        }
    }

    override fun apply(target: Project) {
        // Applied first: configureDetekt looks up DetektRulesExtension with getByType, which
        // throws if no such extension exists yet.
        target.pluginManager.apply(DetektPlugin::class.java)
        // Registered before the unit context is built, because readUnitContext takes these
        // variants.
        val androidVariants = target.registerAndroidVariantSources()

        // Read once per project application, then shared by the Detekt and Konsist dependencies.
        val rulesVersion = readRulesVersion()

        val extension = target.extensions.create(EXTENSION_NAME, LinterExtension::class.java)
        // Runs before configureDetekt because the Detekt settings task needs the unit context
        // provider.
        val unitContext = target.configureGraphContribution(extension, androidVariants)
        target.configureDetekt(rulesVersion, unitContext)
        val konsistClasspath = target.konsistClasspath(rulesVersion)
        // Registered lazily; the configure block runs only when the task is realised.
        val checkTask = target.tasks.register(CHECK_TASK_NAME, ArchitectureCheckTask::class.java) { task ->
            task.description = "Checks the package layout and the unit structure against the architecture rules"
            target.configureFrom(task, extension, unitContext, konsistClasspath)

            task.baseline.from(target.layout.projectDirectory.file(BASELINE_FILE_NAME))
            // Builds the baseline task's full path: the root path : becomes :architectureBaseline,
            // and :app becomes :app:architectureBaseline.
            task.baselineTaskPath.set(target.path.removeSuffix(":") + ":$BASELINE_TASK_NAME")
            task.reportFile.set(target.layout.buildDirectory.file("reports/architecture/violations.txt"))
        }
        val baselineTask = target.tasks.register(BASELINE_TASK_NAME, ArchitectureBaselineTask::class.java) { task ->
            task.description = "Accepts the current architecture violations in $BASELINE_FILE_NAME"
            target.configureFrom(task, extension, unitContext, konsistClasspath)

            task.baselineFile.set(target.layout.projectDirectory.file(BASELINE_FILE_NAME))
        }

        // Findings in the project's own build script, read once the project is evaluated.
        target.afterEvaluate { project ->
            val unit = project.readUnitContext(
                extension,
                project.graphParameters().productKind.orNull,
                false,
                androidVariants,
            )
            // Findings come from the project's own build script, turned into text lines so they
            // can be task inputs.
            val findings = project.readUnitBuild(unit.kind, unit.productKind)
                .findBuildFindings().map { it.toLine() }
            // configure runs right away if the task is already realised, or later when it is;
            // either way both tasks get the same findings.
            checkTask.configure { task -> task.buildFindings.set(findings) }
            baselineTask.configure { task -> task.buildFindings.set(findings) }
        }

        target.attachCheckTask(checkTask)
        // An umbrella task with no actions of its own; it only pulls in the check and the Detekt
        // tasks.
        val lintTask = target.tasks.register(LINT_TASK_NAME) { task ->
            task.group = JavaBasePlugin.VERIFICATION_GROUP
            task.description = "Runs every check of the linter, detekt with type resolution included, but no tests"
            task.dependsOn(checkTask)
            // Every detekt task except `detektFormat`.
            task.dependsOn(target.tasks.withType(Detekt::class.java).named { it != DETEKT_FORMAT_TASK_NAME })
        }

        // The whole-build graph reports live on the root project only.
        if (target.path == target.isolated.rootProject.path) {
            target.configureGraphReports(konsistClasspath)
            // Root-only dependencies, given by task name because the tasks are registered just
            // above.
            lintTask.configure { task -> task.dependsOn(GRAPH_CHECK_TASK_NAME, OWNERSHIP_REPORT_TASK_NAME) }
        }
    }

    /**
     * The public names are the task and file names other code can refer to; the private ones are
     * used only inside this plugin.
     */
    public companion object {
        private const val EXTENSION_NAME = "linter"
        public const val BASELINE_FILE_NAME: String = "architecture-baseline.txt"
        private const val RULES_GROUP = "ru.selvinia.klibs.rules"
        private const val RULES_VERSION_FILE = "ru/selvinia/klibs/rules/klibs-rules.properties"
        private const val ARCHITECTURE_CONFIG_FILE_NAME = "detekt-architecture.yml"
        private const val CONFIG_SERVICE_NAME = "klibsDetektArchitectureConfig"
        private const val GRAPH_SERVICE_NAME = "klibsArchitectureGraph"
        private const val KONSIST_CONFIGURATION = "klibsArchitectureKonsist"
        public const val GRAPH_CHECK_TASK_NAME: String = "architectureGraphCheck"
        public const val OWNERSHIP_REPORT_TASK_NAME: String = "architectureApiOwnershipReport"
        public const val BASELINE_TASK_NAME: String = "architectureBaseline"
        public const val CHECK_TASK_NAME: String = "architectureCheck"
        public const val DETEKT_SETTINGS_TASK_NAME: String = "architectureDetektSettings"
        private const val DETEKT_TASK_NAME = "detekt"
        private const val DETEKT_FORMAT_TASK_NAME = "detektFormat"
        private const val DETEKT_SETTINGS_FILE_NAME = "architecture-settings.yml"
        public const val LINT_TASK_NAME: String = "architectureLint"

        /**
         * Matches Test or Tests only when followed by an uppercase letter or the end of the name.
         * For example, detektTestFixtures matches, but detektTestable does not.
         */
        private val TEST_TASK_TOKEN = Regex("Tests?(?=[A-Z]|$)")
    }
}
