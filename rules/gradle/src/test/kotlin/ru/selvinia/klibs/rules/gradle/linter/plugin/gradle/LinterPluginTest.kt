/*
 * Tests the linter plugin on the small build that layBuild lays in a temporary directory: the
 * root, :catalog:api, :catalog:impl and :instances:app. Each test configures linter extensions and
 * dependencies, calls evaluate to run the afterEvaluate hooks and projectsEvaluated, then runs
 * task actions directly. It then compares the files the tasks write or the messages they fail
 * with. Configuration must come before evaluate, because evaluate is the step that reads it. A
 * task's dependencies never run by themselves, so a test runs any prerequisite task first.
 */
package ru.selvinia.klibs.rules.gradle.linter.plugin.gradle

import dev.detekt.gradle.Detekt
import java.io.File
import java.lang.reflect.Proxy
import java.util.Optional
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.MinimalExternalModuleDependency
import org.gradle.api.artifacts.VersionCatalog
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.internal.artifacts.DefaultModuleIdentifier
import org.jetbrains.kotlin.gradle.dsl.JvmTarget
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import org.junit.jupiter.api.io.TempDir
import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.core.unit.model.UnitRole
import ru.selvinia.klibs.rules.core.unit.util.toPolicy
import ru.selvinia.klibs.rules.core.unit.util.toUnitContext
import ru.selvinia.klibs.rules.gradle.detekt.extension.model.DetektRulesExtension
import ru.selvinia.klibs.rules.gradle.example.evaluate
import ru.selvinia.klibs.rules.gradle.example.layBuild
import ru.selvinia.klibs.rules.gradle.example.linter
import ru.selvinia.klibs.rules.gradle.example.run

class LinterPluginTest {

    /**
     * JUnit injects a fresh temporary directory for each test method.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Runs only the task's own actions and never the tasks it depends on.
     */
    private fun Project.run(task: String) = tasks.getByName(task).run()

    /**
     * Throws when the project has no Kotlin JVM extension, so use it only on units that apply the
     * jvm plugin.
     */
    private val Project.kotlin get() = extensions.getByType(KotlinJvmProjectExtension::class.java)

    /**
     * These are the detekt tasks a Kotlin JVM unit with main and test source sets gets.
     * detektFormat is not in the set, matching the lint test, which expects architectureLint not
     * to depend on it.
     */
    private val DETEKT_TASKS = setOf("detekt", "detektMain", "detektMainSourceSet", "detektTest", "detektTestSourceSet")

    /**
     * Gives every rule the same reason, which surfaces in policy.txt as "SKIPPED <rule>: reason".
     */
    private fun rules(vararg names: String) = names.associateWith { "reason" }

    /** A version catalog whose one library is the module [name]: ProjectBuilder builds none. */
    private fun Project.addCatalog(name: String) {
        // Every call on the proxy returns answer applied to the method's name, whatever the
        // arguments.
        fun <T> stub(type: Class<T>, answer: (String) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> answer(method.name) })
        // Every method of this stub returns the module id, so reading its module gives the given
        // name under group "group".
        val library = stub(MinimalExternalModuleDependency::class.java) { DefaultModuleIdentifier.newId("group", name) }
        // getLibraryAliases gives the single alias "library". Every other call, findLibrary
        // included, gives an Optional of a provider of the stub library.
        val catalog = stub(VersionCatalog::class.java) {
            if (it == "getLibraryAliases") listOf("library") else Optional.of(provider { library })
        }
        // Each call returns a new iterator over the one catalog, which is enough for iteration
        // over the extension.
        extensions.add(VersionCatalogsExtension::class.java, "versionCatalogs",
            stub(VersionCatalogsExtension::class.java) { listOf(catalog).iterator() })
    }

    @Test
    fun `linter declarations may repeat but not conflict, with each other or with the root's product kind`() {
        // After the root come the units in UNITS order, so the destructured names are the root,
        // :catalog:api and :catalog:impl.
        val projects = layBuild(dir)
        val (root, api, impl) = projects
        val role = UnitRole(UnitKind.API, disabledRules = rules("UnitPath"))
        with(api.linter) {
            // Repeating an identical role, unit kind or product kind is accepted. Any differing
            // value throws, including a role of the same kind with other disabled rules.
            unit(role)
            unit(role)
            unitKind(UnitKind.API)
            productKind(ProductKind.APP)
            productKind(ProductKind.APP)
            listOf(
                { unitKind(UnitKind.IMPL) },
                { unit(UnitRole(UnitKind.IMPL)) },
                { unit(UnitRole(UnitKind.API)) },
                { productKind(ProductKind.PLATFORM_PLUGIN) },
            ).forEach { assertFailsWith<IllegalArgumentException>(block = it) }
        }
        // impl's PLATFORM_PLUGIN conflicts with the root's APP, so evaluation fails.
        impl.linter.productKind(ProductKind.PLATFORM_PLUGIN)
        val failure = assertFails { evaluate(root) }
        // Gradle wraps the failure, so the test follows the cause chain to its innermost
        // throwable, which carries the require message.
        assertEquals(
            "Conflicting linter.productKind for :catalog:impl: root declares APP, unit declares PLATFORM_PLUGIN",
            generateSequence(failure, Throwable::cause).last().message,
        )
        // The conflict is impl's alone, and api's context file still records its kind, product
        // kind and role policy.
        api.run("architectureDetektSettings")
        val context = api.file("build/detekt/unit-context.txt").readText().toUnitContext()
        assertEquals(Triple(UnitKind.API, ProductKind.APP, role.toPolicy()), Triple(context.kind, context.productKind, context.policy))
    }

    @Test
    fun `architectureDetektSettings writes the words, the context file, the disabled rules and the cancellation switch`() {
        val (root, api, impl) = layBuild(dir)
        // zeta comes from the extension. The expected file shows koin and ktor found from the
        // runtimeOnly coordinates, while the compose coordinate adds no word.
        api.linter.technologyWords.add("zeta")
        listOf("io.ktor:ktor-client-core:3.0.0", "io.insert-koin:koin-android:4.0.0", "androidx.compose.ui:ui:1.7.0")
            .forEach { api.dependencies.add("runtimeOnly", it) }
        // The yml below shows BareIdentifier, RunCatchingCancellation and ArgumentPerLine with
        // active: false, while UnitPath does not appear in it.
        api.linter.unit(UnitRole(UnitKind.API, rules("BareIdentifier", "RunCatchingCancellation", "ArgumentPerLine", "UnitPath")))
        // api's catalog holds mikro-core and impl's holds another module. The expected files show
        // inlineCancellationCheck false for api and true for the root and impl.
        api.addCatalog("mikro-core")
        impl.addCatalog("mikro-other")
        evaluate(root)
        listOf(root, api, impl).forEach { it.run("architectureDetektSettings") }
        val context = api.file("build/detekt/unit-context.txt")
        // Each rule that takes the words repeats these two lines: the sorted words and the path of
        // api's context file.
        val rule = "    technologyWords: [ 'koin', 'ktor', 'zeta' ]\n    unitContextFile: '$context'\n"
        assertEquals(
            "architecture:\n  BareIdentifier:\n$rule    active: false\n  KindNameInPackage:\n$rule" +
                "  RunBlockingOutsideBoundary:\n$rule  RunCatchingCancellation:\n    inlineCancellationCheck: false\n" +
                "    active: false\n  ArgumentPerLine:\n    active: false\n",
            api.file("build/detekt/architecture-settings.yml").readText(),
        )
        assertEquals(
            listOf(true, true),
            listOf(root, impl).map { "inlineCancellationCheck: true" in it.file("build/detekt/architecture-settings.yml").readText() },
        )
    }

    @Test
    fun `architectureCheck reports what the baseline and the policy leave, which architectureBaseline then accepts`() {
        val (root, api, impl) = layBuild(dir)
        // The disabled rule and the allowed dependency show up in policy.txt, not as findings.
        impl.linter.unit(
            UnitRole(UnitKind.IMPL, rules("PackageUnderRoot"), allowedDependencies = mapOf(":catalog:api" to "shared model")),
        )
        // Explicit API mode on a unit without maven-publish yields the UnpublishedExplicitApi
        // finding.
        impl.kotlin.explicitApi()
        // Package 'legacy' in directory shop/catalog/impl yields PackageMatchesDirectory.
        impl.file("src/main/kotlin/shop/catalog/impl/Legacy.kt").writeText("package legacy\n\nclass Legacy\n")
        impl.file("README.md").writeText("Holds the catalog. Serves it too.\n")
        // Lines are rule, file and key separated by tabs. This entry covers the README finding,
        // which is absent from the two reported violations.
        impl.file("architecture-baseline.txt").writeText("UnitReadme\tREADME.md\tREADME.md\n")
        api.file("architecture-baseline.txt").writeText("UnitReadme\tREADME.md\tREADME.md\n")
        evaluate(root)
        val findings = "  src/main/kotlin/shop/catalog/impl/Legacy.kt: Move the file to the directory 'legacy' below its " +
            "source root: its directory 'shop/catalog/impl' does not match package 'legacy'. [PackageMatchesDirectory]\n" +
            "  build.gradle.kts: Switch off explicit API mode in this unit: only a published library uses it, " +
            "application and plugin units never do. [UnpublishedExplicitApi]\n"
        assertEquals(
            "Architecture check found 2 violation(s) in :catalog:impl:\n$findings" +
                "Fix them, or suppress a Kotlin rule with @Suppress(\"RuleName\").\n" +
                "For findings without a Kotlin declaration, run :catalog:impl:architectureBaseline to accept the current ones.",
            assertFailsWith<GradleException> { impl.run("architectureCheck") }.message,
        )
        // violations.txt holds the same findings without the two-space indent.
        assertEquals(findings.replace("  ", ""), impl.file("build/reports/architecture/violations.txt").readText())
        assertEquals(
            "SKIPPED PackageUnderRoot: reason\nALLOWED :catalog:impl -> :catalog:api: shared model\n",
            impl.file("build/reports/architecture/policy.txt").readText(),
        )
        // The baseline is rewritten with every current finding in rule order, keeping the README
        // entry, so the check that follows passes.
        impl.run("architectureBaseline")
        assertEquals(
            "PackageMatchesDirectory\tsrc/main/kotlin/shop/catalog/impl/Legacy.kt\tlegacy\n" +
                "UnitReadme\tREADME.md\tREADME.md\nUnpublishedExplicitApi\tbuild.gradle.kts\texplicitApi\n",
            impl.file("architecture-baseline.txt").readText(),
        )
        impl.run("architectureCheck")
        // api has no current findings, so the file written earlier is removed rather than left
        // empty.
        api.run("architectureBaseline")
        assertFalse(api.file("architecture-baseline.txt").exists())
    }

    @Test
    fun `architectureGraphCheck reports each graph rule a line unless the policy turns it off`() {
        fun graphCheck(withPolicy: Boolean): Task {
            // Each call lays its own build under dir/true or dir/false, so the two builds never
            // share files.
            val (root, api, impl, app) = layBuild(dir.resolve("$withPolicy"), ProductKind.PLATFORM_PLUGIN)
            // These edges join the existing impl -> api, app -> api and app -> impl edges, which
            // yields the three cycles below.
            api.dependencies.add("implementation", impl)
            impl.dependencies.add("implementation", app)
            if (withPolicy) {
                // The root switches off the cycle rule, and each unit switches off the rules its
                // own findings come from.
                root.linter.unit(UnitRole(UnitKind.CONTEXT, rules("UnitDependencyCycle")))
                api.linter.unit(UnitRole(UnitKind.API, rules("UnitDependency")))
                impl.linter.unit(UnitRole(UnitKind.IMPL, rules("EntryPointGraphDependency", "PluginImplUnit", "UnitDependency")))
            } else {
                // Only the root's policy turns the cycle check off.
                impl.linter.unit(UnitRole(UnitKind.IMPL, rules("UnitDependencyCycle")))
            }
            evaluate(root)
            return root.tasks.getByName("architectureGraphCheck")
        }
        // Without the policies, each graph finding is one line of the failure message.
        val failure = assertFailsWith<GradleException> { graphCheck(withPolicy = false).run() }
        assertEquals(
            listOf(
                "Break the unit dependency cycle :catalog:api -> :catalog:impl -> :catalog:api: the project units form an acyclic graph.",
                "Break the unit dependency cycle :catalog:api -> :catalog:impl -> :instances:app -> :catalog:api: the project units form an acyclic graph.",
                "Break the unit dependency cycle :catalog:impl -> :instances:app -> :catalog:impl: the project units form an acyclic graph.",
                "Drop the dependency of :catalog:impl on the entry point :instances:app: nothing depends on the entry point; " +
                    "depend on the api unit that holds what you need.",
                "Fold :catalog:impl into its api unit or its platform unit: a plugin has no impl unit.",
                "An api unit never depends on an impl unit: depend on the api unit next to :catalog:impl.",
                "Drop :instances:app: nothing depends on an entry-point unit.",
            ),
            failure.message!!.lines(),
        )
        // With the policies, the task completes without throwing.
        graphCheck(withPolicy = true).run()
    }

    @Test
    fun `architectureApiOwnershipReport runs the report on the root, and refuses under configure-on-demand`() {
        val (root, api) = layBuild(dir)
        evaluate(root)
        root.run("architectureApiOwnershipReport")
        // Each line gives the api unit, the class, the consuming unit and the source file,
        // separated by tabs.
        assertEquals(
            ":catalog:api\tshop.catalog.api.API\t:catalog:impl\t${api.file("src/main/kotlin/shop/catalog/api/API.kt")}\n",
            root.file("build/reports/architecture/api-ownership.txt").readText(),
        )
        val onDemand = layBuild(dir.resolve("on-demand")).first()
        // Under configure-on-demand the report task fails instead of writing a file.
        onDemand.gradle.startParameter.isConfigureOnDemand = true
        evaluate(onDemand)
        assertEquals(
            "Refusing incomplete API ownership report: configuration-on-demand may omit sibling projects. " +
                "Run with --no-configure-on-demand.",
            assertFailsWith<GradleException> { onDemand.run("architectureApiOwnershipReport") }.message,
        )
    }

    @Test
    fun `architectureLint depends on the check, the detekt tasks but detektFormat, and on the root the graph tasks`() {
        val (root, api) = layBuild(dir)
        // A hand-registered Detekt task named detektFormat must stay out of architectureLint's
        // dependencies.
        api.tasks.register("detektFormat", Detekt::class.java)
        evaluate(root)
        fun Project.lintDependencies() = tasks.getByName("architectureLint")
            .let { lint -> lint.taskDependencies.getDependencies(lint).map(Task::getName).toSet() }
        // The root applies no Kotlin plugin, so besides the check it gets only the detekt task,
        // plus the graph and ownership tasks.
        assertEquals(
            setOf("architectureCheck", "detekt", "architectureGraphCheck", "architectureApiOwnershipReport"),
            root.lintDependencies(),
        )
        assertEquals(setOf("architectureCheck") + DETEKT_TASKS, api.lintDependencies())
    }

    @Test
    fun `every detekt task gets the rule set, both configs, its jvmTarget, explicit API on production, and no nested build`() {
        // The build lies in another project's build output, as a functional test's build does.
        listOf("build.gradle.kts", "build/shop/settings.gradle.kts").forEach { dir.resolve(it).apply { parentFile.mkdirs() }.writeText("") }
        val (root, api, impl) = layBuild(dir.resolve("build/shop"))
        // Explicit API adds -Xexplicit-api=strict to the production detekt tasks only, and the
        // test tasks get no flag.
        api.kotlin.explicitApi()
        api.kotlin.compilerOptions.jvmTarget.set(JvmTarget.JVM_11)
        // A jvmTarget set on the extension replaces the Kotlin convention, while api's target
        // comes from its compiler options.
        impl.extensions.getByType(DetektRulesExtension::class.java).jvmTarget.set("21")
        // A build.gradle.kts marks the directory as a nested build, so Nested.kt stays out of
        // detekt's sources too.
        listOf("build.gradle.kts", "Nested.kt").forEach { name ->
            api.file("src/main/kotlin/nested/$name").apply { parentFile.mkdirs() }.writeText("package nested\n")
        }
        evaluate(root)
        assertEquals(
            listOf("ru.selvinia.klibs.rules:detekt:1.0.0"),
            api.configurations.getByName("detektPlugins").dependencies.map { "${it.group}:${it.name}:${it.version}" },
        )
        // Every detekt task reads the root's shared config and the unit's own settings file.
        val configs = setOf(root.file("build/detekt/detekt-architecture.yml"), api.file("build/detekt/architecture-settings.yml"))
        val tasks = api.tasks.withType(Detekt::class.java).associateBy(Task::getName)
        assertEquals(DETEKT_TASKS, tasks.keys)
        tasks.values.forEach { assertEquals(configs, it.config.files) }
        assertEquals(
            DETEKT_TASKS.associateWith { if ("Test" in it) emptyList() else listOf("-Xexplicit-api=strict") },
            tasks.mapValues { (_, task) -> task.freeCompilerArgs.get() },
        )
        val main = tasks.getValue("detektMain")
        assertEquals(listOf("11", "21"), listOf(main, impl.tasks.getByName("detektMain") as Detekt).map { it.jvmTarget.get() })
        assertEquals(setOf(api.file("src/main/kotlin/shop/catalog/api/API.kt")), main.source.files)
    }
}
