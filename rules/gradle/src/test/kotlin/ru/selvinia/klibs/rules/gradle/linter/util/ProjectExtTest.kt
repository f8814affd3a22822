/*
 * Checks two project extensions on Gradle test projects built under a temporary directory: unit
 * kind detection from a project's path, its applied plugins and technology words, and the build
 * findings read for a unit. A helper builds each path's chain of parents from a lazily built root
 * and then applies plugin ids. Each test shapes its units only through paths, plugins,
 * dependencies and the Kotlin extension.
 */
package ru.selvinia.klibs.rules.gradle.linter.util

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import org.junit.jupiter.api.io.TempDir
import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UnitKind

class ProjectExtTest {

    @TempDir
    lateinit var dir: File

    /**
     * Lazy because JUnit injects the temporary directory only after the instance is built, and an
     * eager initializer would read dir before it is set.
     */
    private val root by lazy { ProjectBuilder.builder().withProjectDir(dir).build() }

    private fun unit(path: String, vararg plugins: String): Project {
        // For ":shop:api" the split gives "", "shop", "api"; dropping the empty head walks root,
        // then shop, then api, and reuses a child already built so that sibling units share one
        // parent.
        val unit = path.split(':').drop(1).fold(root as Project) { parent, name ->
            parent.childProjects[name] ?: ProjectBuilder.builder().withName(name).withParent(parent).build()
        }
        // Plugins go only to the last project of the chain, never to its parents.
        plugins.forEach { unit.pluginManager.apply(it) }
        return unit
    }

    @Test
    fun `unit kind follows the path, the plugins and the technology words`() {
        val kinds = mapOf(
            ":instances:core:api" to UnitKind.ENTRY_POINT,
            ":core:paper" to UnitKind.CORE_PLATFORM,
            ":core:ui:theme" to UnitKind.CORE_UI,
            ":ui:core:theme" to UnitKind.CORE_API,
            ":core:ktor" to UnitKind.TECHNOLOGY,
            ":core:koin" to UnitKind.TECHNOLOGY,
            ":core:model" to UnitKind.CORE_API,
            ":shop:api" to UnitKind.API,
            ":shop:contract" to UnitKind.CONTRACT,
            ":shop:dao" to UnitKind.STORAGE_CONTRACT,
            ":shop:impl" to UnitKind.IMPL,
            ":shop:fake" to UnitKind.FAKE,
            ":shop:redis" to UnitKind.TECHNOLOGY,
            ":shop:koin" to UnitKind.TECHNOLOGY,
            ":shop:paper" to UnitKind.PLATFORM,
            ":shop:orders" to UnitKind.CONTEXT,
        )
        // Every unit here is detected with koin as the only technology word, yet ktor and redis
        // are expected as TECHNOLOGY too; comparing the whole map shows every mismatching path at
        // once.
        assertEquals(kinds, kinds.mapValues { (path) -> unit(path).detectUnitKind(setOf("koin")) })
        // With no technology words, a path with no entry-point segment is still expected to give
        // ENTRY_POINT once the application plugin is applied.
        assertEquals(UnitKind.ENTRY_POINT, unit(":shop:cli", "application").detectUnitKind())
    }

    @Test
    fun `build findings flag api configurations, explicit API mode and platform dependencies by product kind`() {
        val api = unit(":shop:api", "org.jetbrains.kotlin.jvm", "java-library")
        api.dependencies.add("api", "io.ktor:ktor-client-core:3.0.0")
        // The testImplementation dependency below draws no finding in any expected list, while
        // this implementation one does.
        api.dependencies.add("implementation", "androidx.core:core:1.13.0")
        api.dependencies.add("testImplementation", "androidx.test:core:1.6.0")
        val library = unit(":library", "org.jetbrains.kotlin.jvm", "maven-publish")
        val strict = unit(":strict", "org.jetbrains.kotlin.jvm", "maven-publish").also {
            it.extensions.getByType(KotlinJvmProjectExtension::class.java).explicitApi()
        }
        // Five result lists: the api unit under no product kind, APP and PLATFORM_PLUGIN, then the
        // published library without and with explicit API mode, both read as CONTEXT.
        val findings = listOf(null, ProductKind.APP, ProductKind.PLATFORM_PLUGIN).map { productKind ->
            api.readUnitBuild(UnitKind.API, productKind).findBuildFindings().map { it.toLine() }
        } + listOf(library, strict).map { it.readUnitBuild(UnitKind.CONTEXT).findBuildFindings().map { it.toLine() } }
        val apiConfiguration = "ApiConfiguration\tbuild.gradle.kts\tapi: io.ktor:ktor-client-core\tDeclare " +
            "io.ktor:ktor-client-core with implementation: api is only for a type exported through a Multiplatform framework."
        // The file and subject fields shared by the platform findings; each line is tab-separated
        // kind, file, subject and message.
        val platform = "build.gradle.kts\timplementation: androidx.core:core\t"
        assertEquals(
            listOf(
                listOf(
                    apiConfiguration,
                    "PlatformDependencyMetadata\t${platform}Cannot verify the platform origin of androidx.core:core: " +
                        "configuration implementation needs a known product kind, declaring source set and production " +
                        "compilation target. Supply the missing build metadata.",
                ),
                listOf(
                    apiConfiguration,
                    "ApiUnitPlatformDependency\t${platform}Move androidx.core:core to its matching platform source set: " +
                        "declaration in main is not permitted for API. Keep common contracts and models platform-free.",
                ),
                listOf(
                    apiConfiguration,
                    "ApiUnitPlatformDependency\t${platform}Move the platform dependency androidx.core:core out of this " +
                        "api unit: the api unit holds platform-free code, and its platform unit depends on it.",
                ),
                listOf(
                    "PublishedLibraryExplicitApi\tbuild.gradle.kts\texplicitApi\tSwitch on kotlin { explicitApi() } in " +
                        "this published library: every public declaration of a library is deliberate.",
                ),
                emptyList(),
            ),
            findings,
        )
    }
}
