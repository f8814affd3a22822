package ru.selvinia.klibs.rules.gradle.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.gradle.linter.extension.model.LinterExtension

/** Where a unit lies, what it applies and what it depends on. */
private class Unit(val path: String, val plugins: List<String>, val dependencies: List<String>)

private val UNITS = listOf(
    Unit(":catalog:api", listOf("org.jetbrains.kotlin.jvm"), emptyList()),
    Unit(":catalog:impl", listOf("org.jetbrains.kotlin.jvm"), listOf(":catalog:api")),
    Unit(":instances:app", listOf("org.jetbrains.kotlin.jvm", "application"), listOf(":catalog:api", ":catalog:impl")),
)

/** ":catalog:api" gives "shop.catalog.api.API". */
private fun String.className() = "shop" + replace(':', '.') + "." + substringAfterLast(':').uppercase()

/**
 * Lays a small build in [dir] (the root, an api, an impl and an entry point unit, with a README each
 * and a Kotlin file each unit) of the given [productKind] and applies LinterPlugin, by its id, to each of them.
 * Root first.
 */
fun layBuild(dir: File, productKind: ProductKind = ProductKind.APP): List<Project> {
    val root = ProjectBuilder.builder().withName("shop").withProjectDir(dir)
        .withGradleUserHomeDir(dir.resolve(".gradle")).build()
    val projects = mutableMapOf(":" to root)
    fun project(path: String): Project = projects.getOrPut(path) {
        ProjectBuilder.builder().withName(path.substringAfterLast(':'))
            .withParent(project(path.substringBeforeLast(':').ifEmpty { ":" }))
            .withProjectDir(dir.resolve(path.removePrefix(":").replace(':', '/'))).build()
    }
    // The containers catalog and instances stay bare, as Gradle makes them for nested includes.
    val linted = listOf(root) + UNITS.map { unit -> project(unit.path) }
    linted.forEach { project ->
        project.projectDir.mkdirs()
        project.file("README.md").writeText("Holds the ${project.name} part of the shop.\n")
        project.repositories.mavenLocal()
        project.repositories.mavenCentral()
        project.pluginManager.apply("ru.selvinia.klibs.rules.linter")
    }
    UNITS.forEach { unit ->
        val project = project(unit.path)
        unit.plugins.forEach(project.pluginManager::apply)
        // Each class takes the class of the unit's last dependency: the impl is the api's sole consumer.
        val parameter = unit.dependencies.lastOrNull()?.let { "(val uses: ${it.className()})" }.orEmpty()
        project.file("src/main/kotlin/${unit.path.className().replace('.', '/')}.kt")
            .apply { parentFile.mkdirs() }
            .writeText("package ${unit.path.className().substringBeforeLast('.')}\n\nclass ${project.name.uppercase()}$parameter\n")
        project.linter.rootPackage.set("shop")
    }
    root.linter.productKind(productKind)
    UNITS.forEach { unit ->
        unit.dependencies.forEach { project(unit.path).dependencies.add("implementation", project(it)) }
    }
    return linted
}

val Project.linter: LinterExtension get() = extensions.getByType(LinterExtension::class.java)

/**
 * What Gradle does once the build scripts ran: afterEvaluate on every project of the build, which then
 * counts as configured (so resolving a project dependency evaluates nothing more), then projectsEvaluated.
 */
fun evaluate(root: Project) {
    root.allprojects.forEach { project ->
        val state = (project as ProjectInternal).state.apply { toBeforeEvaluate(); toEvaluate(); toAfterEvaluate() }
        project.projectEvaluationBroadcaster.afterEvaluate(project, state)
        state.configured()
    }
    (root.gradle as GradleInternal).buildListenerBroadcaster.projectsEvaluated(root.gradle)
}

/** Runs the task's actions, as Gradle would once its dependencies ran. */
fun Task.run() = actions.forEach { it.execute(this) }

/**
 * `main(dir, task...)`: lays the build in dir and runs each named task in every project that has it,
 * printing the files it writes or the message it fails with.
 */
fun main(args: Array<String>) {
    val projects = layBuild(File(args[0]).absoluteFile)
    evaluate(projects.first())
    for (name in args.drop(1)) {
        projects.mapNotNull { it.tasks.findByName(name) }.forEach { task ->
            println("> ${task.path}")
            runCatching { task.run() }
                .onSuccess {
                    task.outputs.files.filter(File::isFile).forEach { println("${it.path}:\n${it.readText()}") }
                }
                .onFailure { println("FAILED: ${it.message}") }
        }
    }
    // Gradle's listener threads outlive the build here, with no launcher to stop them.
    exitProcess(0)
}
