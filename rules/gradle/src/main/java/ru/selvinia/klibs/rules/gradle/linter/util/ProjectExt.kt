/*
 * Turns a Gradle project's build setup into the linter's models. detectUnitKind sorts a unit by
 * its applied plugins, its path segments and a set of technology words. readUnitContext turns
 * Kotlin compilations, or Android variant sources when there are none, into Compilation entries.
 * readUnitBuild gathers api, exported and external dependency declarations into a UnitBuild. The
 * list from registerAndroidVariantSources is filled later by the Android plugin's onVariants
 * callback, so it must be registered before variants are configured and read only afterwards.
 */
package ru.selvinia.klibs.rules.gradle.linter.util

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import java.io.File
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.dsl.ExplicitApiMode
import org.jetbrains.kotlin.gradle.dsl.KotlinBaseExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinSingleTargetExtension
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation
import org.jetbrains.kotlin.gradle.plugin.mpp.Framework
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget
import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.model.UnitContext.Compilation
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.gradle.linter.extension.model.LinterExtension
import ru.selvinia.klibs.rules.gradle.linter.model.AndroidVariantSources
import ru.selvinia.klibs.rules.gradle.linter.model.UnitBuild
import ru.selvinia.klibs.rules.gradle.linter.model.UnitBuild.CompilationUse
import ru.selvinia.klibs.rules.gradle.linter.model.UnitBuild.ExternalDependency
import ru.selvinia.klibs.rules.gradle.util.hasKotlinPlugin
import ru.selvinia.klibs.rules.structure.unit.structure.isPlatformUnitName
import ru.selvinia.klibs.rules.structure.unit.structure.isTechnologyUnitName

private const val ENTRY_POINT_PATH_PREFIX = ":instances:"
private const val CORE_SEGMENT = "core"
private const val MIKRO_CORE = "mikro-core"

private val ENTRY_POINT_PLUGIN_IDS = listOf("application", "com.android.application")
private const val MULTIPLATFORM_PLUGIN_ID = "org.jetbrains.kotlin.multiplatform"
private const val PUBLISH_PLUGIN_ID = "maven-publish"

private const val API_CONFIGURATION = "api"
private const val KOTLIN_GROUP = "org.jetbrains.kotlin"
private const val STDLIB_PREFIX = "kotlin-stdlib"

private const val ANDROID_EXTENSION = "android"
private const val ANDROID_APPLICATION_PLUGIN_ID = "com.android.application"
private const val NAMESPACE_GETTER = "getNamespace"

private val PRODUCTION_CONFIGURATION_SUFFIXES = listOf("implementation", "api", "compileOnly", "runtimeOnly")

/**
 * A unit is an entry point if either listed plugin is applied or its path sits under
 * ":instances:", so ":instances:demo" qualifies with no plugin at all.
 */
private fun Project.isEntryPointByConvention(): Boolean {
    return ENTRY_POINT_PLUGIN_IDS.any { pluginManager.hasPlugin(it) } || path.startsWith(ENTRY_POINT_PATH_PREFIX)
}

/**
 * The last path segment must pass isPlatformUnitName and no segment may be "core", so any path
 * containing a "core" segment is left to detectCoreKind instead.
 */
private fun Project.isPlatformUnit(): Boolean {
    val segments = path.split(':')
    return segments.last().isPlatformUnitName() && CORE_SEGMENT !in segments
}

/**
 * Returns null when the project has no Kotlin extension or explicit API mode is neither Strict nor
 * Warning.
 */
internal fun Project.explicitApiMode(): String? {
    return when (extensions.findByType(KotlinBaseExtension::class.java)?.explicitApi) {
        ExplicitApiMode.Strict -> "strict"
        ExplicitApiMode.Warning -> "warning"
        else -> null
    }
}

internal fun Project.isPublishedLibrary(): Boolean = pluginManager.hasPlugin(PUBLISH_PLUGIN_ID)

/**
 * The checks run in order and the first match wins. The "ui" test only looks at segments from the
 * first "core" onward, so ":core:ui:widgets" gives CORE_UI while ":ui:core:model" does not.
 */
private fun detectCoreKind(unitName: String, segments: List<String>, technologyWords: Set<String>): UnitKind {
    return when {
        unitName.isPlatformUnitName() -> UnitKind.CORE_PLATFORM
        segments.dropWhile { it != CORE_SEGMENT }.contains("ui") -> UnitKind.CORE_UI
        unitName.isTechnologyUnitName() || unitName in technologyWords -> UnitKind.TECHNOLOGY
        else -> UnitKind.CORE_API
    }
}

/**
 * Entry-point detection comes first, then any path with a "core" segment goes to detectCoreKind.
 * So ":core:api" never reaches the API name match below and becomes CORE_API unless an earlier
 * core check matches.
 */
internal fun Project.detectUnitKind(technologyWords: Set<String> = emptySet()): UnitKind {
    if (isEntryPointByConvention()) return UnitKind.ENTRY_POINT
    val unitName = path.substringAfterLast(':')
    val segments = path.split(':')
    if (CORE_SEGMENT in segments) return detectCoreKind(unitName, segments, technologyWords)
    return when {
        unitName == UnitKind.API.cliName -> UnitKind.API
        unitName == UnitKind.CONTRACT.cliName -> UnitKind.CONTRACT
        // "dao" is matched by a literal here, not through a cliName.
        unitName == "dao" -> UnitKind.STORAGE_CONTRACT
        unitName == UnitKind.IMPL.cliName -> UnitKind.IMPL
        unitName == UnitKind.FAKE.cliName -> UnitKind.FAKE
        unitName.isTechnologyUnitName() || unitName in technologyWords -> UnitKind.TECHNOLOGY
        // No "core" segment can be present at this point, so only the name check inside
        // isPlatformUnit decides.
        isPlatformUnit() -> UnitKind.PLATFORM
        else -> UnitKind.CONTEXT
    }
}

/**
 * For multiplatform projects this gives every compilation of every target; for single-target
 * projects, that target's compilations. Any other extension type, or no Kotlin plugin, gives an
 * empty list.
 */
private fun Project.kotlinCompilations(): List<KotlinCompilation<*>> {
    if (!hasKotlinPlugin()) return emptyList()
    return when (val kotlin = extensions.findByName("kotlin")) {
        is KotlinMultiplatformExtension -> kotlin.targets.flatMap { it.compilations }
        is KotlinSingleTargetExtension<*> -> kotlin.target.compilations.toList()
        else -> emptyList()
    }
}

/**
 * Returns at once with an empty list. If the Android application plugin is never applied it stays
 * empty, and variants without Kotlin sources are never added.
 */
internal fun Project.registerAndroidVariantSources(): List<AndroidVariantSources> {
    val variants = mutableListOf<AndroidVariantSources>()
    pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN_ID) {
        extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
            .onVariants { variant -> variant.sources.kotlin?.all?.let { variants += AndroidVariantSources(variant.name, it) } }
    }
    return variants
}

/**
 * The compilation and all its associated compilations are merged, so for example a test
 * compilation associated with main also lists main's source directories.
 */
private fun Project.readCompilation(compilation: KotlinCompilation<*>, resolveCompose: Boolean): Compilation {
    val compilations = compilation.allAssociatedCompilations + compilation
    // Directories under the build directory are dropped below, which keeps generated sources out
    // of every source set.
    val buildDirectory = layout.buildDirectory.get().asFile.toPath()
    val sourceSets = buildMap {
        for (current in compilations) {
            for (sourceSet in current.allKotlinSourceSets) {
                val directories = sourceSet.kotlin.srcDirs
                    .filterNot { it.toPath().startsWith(buildDirectory) }
                    .map { it.absolutePath }
                    .toSet()
                // put replaces an earlier entry with the same source-set name, so each name
                // appears once in the map.
                put(sourceSet.name, directories)
            }
        }
    }
    // ownedSourceSets keeps only the source sets this compilation compiles itself, excluding those
    // brought in through associations.
    val compiledNames = compilation.allKotlinSourceSets.map { it.name }.toSet()
    val ownedSourceSets = sourceSets.filterKeys { it in compiledNames }

    val configuration = configurations.getByName(compilation.compileDependencyConfigurationName)
    // Resolving the compile classpath here triggers dependency resolution. When resolveCompose is
    // false, composeRuntime stays null rather than false.
    val compose = if (resolveCompose) {
        configuration.incoming.resolutionResult.allComponents.any { component ->
            val id = component.id
            id is ModuleComponentIdentifier && (id.group.startsWith("androidx.compose.") || id.group.startsWith("org.jetbrains.compose."))
        }
    } else {
        null
    }
    // allDependencies also covers configurations this one extends from. Dependencies on the
    // project's own path are removed.
    val dependencies = configuration.allDependencies
        .withType(ProjectDependency::class.java)
        .map { it.path }
        .filterNot { it == path }
        .toSet()
    val target = compilation.target
    // The id is platform, target and compilation joined by colons, for example "jvm:jvm:main" for
    // a JVM target named jvm. Native targets use "native-" plus the konan target name instead of
    // the platform type. Any compilation name containing "test" in any case, such as "unitTest",
    // counts as a test.
    return Compilation(
        id = "${if (target is KotlinNativeTarget) "native-${target.konanTarget.name}" else target.platformType.name}:${target.name}:${compilation.name}",
        sourceSets = sourceSets,
        test = compilation.name.contains("test", ignoreCase = true),
        composeRuntime = compose,
        projectDependencies = dependencies,
        ownedSourceSets = ownedSourceSets
    )
}

/**
 * "implementation" and "jvmMainApi" match; "testImplementation" and "commonTestImplementation" are
 * rejected by the test check; "kapt" matches no suffix.
 */
private fun isProductionConfiguration(name: String): Boolean {
    return PRODUCTION_CONFIGURATION_SUFFIXES.any { name.endsWith(it, ignoreCase = true) } &&
        !name.contains("test", ignoreCase = true)
}

/**
 * Only dependencies declared directly on each matching configuration are read, not inherited ones.
 * The result is a set of project paths excluding this project.
 */
internal fun Project.productionProjectDependencies(): Set<String> {
    return configurations.filter { isProductionConfiguration(it.name) }
        .flatMap { it.dependencies.withType(ProjectDependency::class.java) }
        .map { it.path }
        .filterNot { it == path }
        .toSet()
}

/**
 * This is the fallback when there are no Kotlin compilations. Each variant gives one non-test
 * compilation, for example id "android:android:debug", with compose unknown. Project dependencies
 * come from every production configuration, not per variant.
 */
private fun Project.androidCompilations(variants: List<AndroidVariantSources>): List<Compilation> {
    val buildDirectory = layout.buildDirectory.get().asFile.toPath()
    return variants.map { variant ->
        Compilation(
            id = "android:android:${variant.name}",
            sourceSets = mapOf(
                variant.name to variant.kotlinDirectories.get()
                    .map { it.asFile }
                    .filterNot { it.toPath().startsWith(buildDirectory) }
                    .map { it.absolutePath }
                    .toSet()
            ),
            test = false,
            composeRuntime = null,
            projectDependencies = productionProjectDependencies()
        )
    }
}

/**
 * Matches "api" exactly or names ending in "Api" case-sensitively, such as "jvmMainApi", while
 * "testApi" is excluded by the test check.
 */
private fun isApiConfiguration(name: String): Boolean {
    return (name == API_CONFIGURATION || name.endsWith("Api")) && !name.contains("test", ignoreCase = true)
}

/**
 * Project dependencies are rendered as their path, such as ":core:model"; everything else as
 * "group:name" without a version.
 */
private fun dependencyNotation(dependency: Dependency): String {
    return (dependency as? ProjectDependency)?.path ?: "${dependency.group}:${dependency.name}"
}

private fun isStandardLibrary(dependency: Dependency): Boolean {
    return dependency.group == KOTLIN_GROUP && dependency.name.startsWith(STDLIB_PREFIX)
}

/**
 * Entries with no group named "unspecified" and kotlin-stdlib artifacts are skipped. Each line is
 * prefixed with its configuration, for example "api: :core:model", and the list is sorted so
 * output order does not depend on configuration order.
 */
private fun Project.apiDependencies(): List<String> = configurations.filter { isApiConfiguration(it.name) }
    .flatMap { configuration ->
        configuration.dependencies
            .filterNot { it.group == null && it.name == "unspecified" }
            .filterNot(::isStandardLibrary)
            .map { "${configuration.name}: ${dependencyNotation(it)}" }
    }.sorted()

/**
 * Recursively adds dependencies of every parent configuration; the set removes duplicates reached
 * through several parents.
 */
private fun dependencyClosure(configuration: Configuration): Set<Dependency> =
    (configuration.dependencies + configuration.extendsFrom.flatMap { dependencyClosure(it) }).toSet()

/**
 * Only multiplatform projects are checked. The export configurations of all Framework binaries on
 * native targets are collected, and their full dependency closure is rendered as notations.
 */
private fun Project.exportedDependencies(): Set<String> {
    if (!pluginManager.hasPlugin(MULTIPLATFORM_PLUGIN_ID)) return emptySet()
    val multiplatform = extensions.findByType(KotlinMultiplatformExtension::class.java) ?: return emptySet()
    val exportNames = multiplatform.targets.withType(KotlinNativeTarget::class.java)
        .flatMap { it.binaries.withType(Framework::class.java) }
        .map { it.exportConfigurationName }
        .toSet()
    return configurations.filter { it.name in exportNames }
        .flatMap { dependencyClosure(it) }
        .map(::dependencyNotation)
        .toSet()
}

/**
 * Coordinates drop versions and are de-duplicated, so two declarations of one module in different
 * configurations give one entry.
 */
private fun Project.externalProductionDependencies(): List<String> {
    return configurations.filter { isProductionConfiguration(it.name) }
        .flatMap { it.dependencies.withType(ExternalModuleDependency::class.java) }
        .map { "${it.group}:${it.name}" }
        .distinct()
        .sorted()
}

/**
 * Maps each api, implementation, compileOnly and runtimeOnly configuration name to the source set
 * that owns it.
 */
private fun Project.sourceSetConfigurationOrigins(): Map<String, String> {
    val sourceSets = when (val kotlin = extensions.findByName("kotlin")) {
        is KotlinMultiplatformExtension -> kotlin.sourceSets.toList()
        is KotlinSingleTargetExtension<*> -> kotlin.sourceSets.toList()
        else -> emptyList()
    }
    val kotlinOrigins = buildMap {
        for (sourceSet in sourceSets) {
            listOf(
                sourceSet.apiConfigurationName,
                sourceSet.implementationConfigurationName,
                sourceSet.compileOnlyConfigurationName,
                sourceSet.runtimeOnlyConfigurationName
            ).forEach { put(it, sourceSet.name) }
        }
    }
    // Kotlin source sets win over Java source sets for the same configuration
    return buildMap {
        extensions.findByType(JavaPluginExtension::class.java)?.sourceSets?.forEach { sourceSet ->
            listOf(
                sourceSet.apiConfigurationName,
                sourceSet.implementationConfigurationName,
                sourceSet.compileOnlyConfigurationName,
                sourceSet.runtimeOnlyConfigurationName
            ).forEach { put(it, sourceSet.name) }
        }
        putAll(kotlinOrigins)
    }
}

/**
 * A configuration whose source set feeds at least one compilation is production when any such
 * compilation is not a test. Otherwise the name rule in isProductionConfiguration decides. For
 * example "commonMainImplementation" feeding jvm main and jvm test is both production and test.
 */
private fun Project.externalDependencyDeclarations(): List<ExternalDependency> {
    val compilations = kotlinCompilations()
    val configurationToSourceSet = sourceSetConfigurationOrigins()
    return configurations.flatMap { configuration ->
        val sourceSetName = configurationToSourceSet[configuration.name]
        val consumingCompilations = compilations.filter { compilation ->
            compilation.allKotlinSourceSets.any { it.name == sourceSetName }
        }
        val production = if (sourceSetName == null || consumingCompilations.isEmpty()) {
            isProductionConfiguration(configuration.name)
        } else {
            consumingCompilations.any { !it.name.contains("test", ignoreCase = true) }
        }
        configuration.dependencies.withType(ExternalModuleDependency::class.java).map { dependency ->
            ExternalDependency(
                coordinate = "${dependency.group}:${dependency.name}",
                configuration = configuration.name,
                sourceSet = sourceSetName,
                production = production,
                test = consumingCompilations.any { it.name.contains("test", ignoreCase = true) },
                targetCompilations = consumingCompilations.map { compilation ->
                    CompilationUse(
                        target = compilation.target.name,
                        compilation = compilation.name,
                        platform = if (compilation.target is KotlinNativeTarget) {
                            "native-${(compilation.target as KotlinNativeTarget).konanTarget.name}"
                        } else {
                            // Platform naming here matches the prefix of Compilation ids built in
                            // readCompilation.
                            compilation.target.platformType.name
                        },
                        test = compilation.name.contains("test", ignoreCase = true)
                    )
                }.toSet()
            )
        }
    }.sortedWith(compareBy({ it.configuration }, { it.coordinate }))
}

/**
 * True only when some alias in some version catalog resolves to a library whose module name is
 * "mikro-core", whatever its group. With no catalog extension the null result compares unequal to
 * true and gives false.
 */
internal fun Project.hasMikroCoreInCatalog(): Boolean {
    return extensions.findByType(VersionCatalogsExtension::class.java)?.any { catalog ->
        catalog.libraryAliases.any { alias ->
            catalog.findLibrary(alias).orElse(null)?.get()?.module?.name == MIKRO_CORE
        }
    } == true
}

/**
 * User-declared vocabulary plus the names recognisable from this unit's
 * production library declarations.
 */
internal fun Project.findUnitTechnologyWords(extension: LinterExtension): Provider<Set<String>> =
    extension.technologyWords.zip(
        provider { findTechnologyWords(externalProductionDependencies()) }
    ) { fromExtension, fromDependencies -> fromExtension + fromDependencies }

internal fun Project.readUnitContext(
    extension: LinterExtension,
    rootProductKind: ProductKind?,
    resolveCompose: Boolean = true,
    androidVariants: List<AndroidVariantSources> = emptyList()
): UnitContext {
    // A product kind set on the unit must match the root's when both are set; otherwise require
    // throws IllegalArgumentException naming both values.
    val localProductKind = extension.configuredProductKind
    require(localProductKind == null || rootProductKind == null || localProductKind == rootProductKind) {
        "Conflicting linter.productKind for $path: root declares $rootProductKind, unit declares $localProductKind"
    }
    // get() evaluates the provider now, which scans the production dependencies at this point.
    val technologyWords = findUnitTechnologyWords(extension).get()
    // Android variant compilations are used only when the Kotlin compilation list is empty.
    val compilations = kotlinCompilations()
        .map { readCompilation(it, resolveCompose) }
        .ifEmpty { androidCompilations(androidVariants) }
    // A configured unit kind or product kind overrides detection and the root value respectively.
    val unitKind = extension.configuredUnitKind ?: detectUnitKind(technologyWords)
    val productKind = localProductKind ?: rootProductKind
    val base = UnitContext(
        kind = unitKind,
        productKind = productKind,
        publishedLibrary = isPublishedLibrary(),
        technologyWords = technologyWords,
        compilations = compilations
    )
    // The policy is replaced only when one is configured; otherwise the default from UnitContext
    // stays.
    return extension.configuredUnitPolicy?.let { base.copy(policy = it) } ?: base
}

internal fun Project.readUnitBuild(unitKind: UnitKind, productKind: ProductKind? = null): UnitBuild {
    // explicitApiMode is read only for Kotlin projects and is null otherwise.
    val isKotlin = hasKotlinPlugin()
    return UnitBuild(
        unitKind = unitKind,
        apiDependencies = apiDependencies(),
        exportedDependencies = exportedDependencies(),
        isPublished = pluginManager.hasPlugin(PUBLISH_PLUGIN_ID),
        isKotlin = isKotlin,
        explicitApiMode = if (isKotlin) explicitApiMode() else null,
        platformDependencies = externalProductionDependencies(),
        externalDependencies = externalDependencyDeclarations(),
        productKind = productKind
    )
}

/**
 * Each production project dependency becomes a file tree under the root directory, with the path
 * turned into folders, for example ":core:api" into "core/api".
 */
internal fun Project.dependencyInputs(): List<org.gradle.api.file.FileCollection> {
    val root = isolated.rootProject.projectDirectory.asFile
    return productionProjectDependencies().map { dependencyPath ->
        fileTree(File(root, dependencyPath.removePrefix(":").replace(':', '/'))) { tree ->
            tree.include("src/**/*.kt")
            // Both case forms are listed because the glob is case-sensitive: "src/test" matches
            // the first and "src/commonTest" the second. Build output anywhere in the tree is also
            // excluded.
            tree.exclude("src/*test*/**", "src/*Test*/**", "**/build/**")
        }
    }
}

/**
 * Reads the Android namespace reflectively from the `android` extension object.
 */
internal fun Project.androidNamespace(): String? {
    val extension = extensions.findByName(ANDROID_EXTENSION) ?: return null
    // Takes the first public no-argument method named getNamespace. Null is returned when there is
    // no such method, or when its result is null or not a String.
    val getter = extension.javaClass.methods.firstOrNull { it.name == NAMESPACE_GETTER && it.parameterCount == 0 }
        ?: return null
    return getter.invoke(extension) as? String
}
