/*
 * Holds the facts gathered about one build unit: its kind, dependency lists, publication and
 * Kotlin flags, explicit-API setting, and external dependencies. Each ExternalDependency carries a
 * set of CompilationUse records and derives from them the platforms of its non-test compilations.
 * The shorter constructors fill in defaults, so either form gives a full value.
 */
package ru.selvinia.klibs.rules.gradle.linter.model

import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UnitKind

data class UnitBuild(
    val unitKind: UnitKind,
    val apiDependencies: List<String>,
    val exportedDependencies: Set<String>,
    val isPublished: Boolean,
    val isKotlin: Boolean,
    val explicitApiMode: String?,
    val platformDependencies: List<String>,
    val productKind: ProductKind?,
    val externalDependencies: List<ExternalDependency>
) {
    /**
     * Leaves productKind null and externalDependencies empty, so any rule reading them sees no
     * product kind and no external dependencies.
     */
    constructor(
        unitKind: UnitKind,
        apiDependencies: List<String>,
        exportedDependencies: Set<String>,
        isPublished: Boolean,
        isKotlin: Boolean,
        explicitApiMode: String?,
        platformDependencies: List<String>
    ) : this(
        unitKind = unitKind,
        apiDependencies = apiDependencies,
        exportedDependencies = exportedDependencies,
        isPublished = isPublished,
        isKotlin = isKotlin,
        explicitApiMode = explicitApiMode,
        platformDependencies = platformDependencies,
        productKind = null,
        externalDependencies = emptyList()
    )

    /**
     * compilationPlatforms is declared in the body, so equals, hashCode and toString ignore it,
     * but it is recomputed from targetCompilations on each construction. For example, the shorter
     * constructor with production=false and platforms {"jvm"} sets test=true yet builds
     * CompilationUse("jvm", "fixture", "jvm", false), so compilationPlatforms is still {"jvm"}.
     */
    data class ExternalDependency(
        val coordinate: String,
        val configuration: String,
        val sourceSet: String?,
        val production: Boolean,
        val test: Boolean,
        val targetCompilations: Set<CompilationUse>
    ) {
        // Platforms of the non-test compilations only
        val compilationPlatforms: Set<String> = targetCompilations
            .filterNot(CompilationUse::test)
            .map(CompilationUse::platform)
            .toSet()

        // Builds one "fixture" compilation per platform, targeting the platform itself
        constructor(
            coordinate: String,
            configuration: String,
            sourceSet: String?,
            production: Boolean,
            compilationPlatforms: Set<String>
        ) : this(
            coordinate = coordinate,
            configuration = configuration,
            sourceSet = sourceSet,
            production = production,
            test = !production,
            targetCompilations = compilationPlatforms
                .map { CompilationUse(target = it, compilation = "fixture", platform = it, test = false) }
                .toSet()
        )
    }

    /**
     * Equality covers all four fields, so a set of these drops only exact duplicates; the test
     * flag decides whether platform counts in compilationPlatforms.
     */
    data class CompilationUse(
        val target: String,
        val compilation: String,
        val platform: String,
        val test: Boolean
    )
}
