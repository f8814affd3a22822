package ru.selvinia.klibs.rules.core.unit.model

import kotlinx.serialization.Serializable

/** What the linter knows of one unit: its kind, its product, its vocabulary and its compilations. */
@Serializable
data class UnitContext(
    val kind: UnitKind,
    val productKind: ProductKind? = null,
    val publishedLibrary: Boolean = false,
    val technologyWords: Set<String> = emptySet(),
    val compilations: List<Compilation> = emptyList(),
    val policy: UnitPolicy = UnitPolicy(),
) {
    /**
     * One compilation: [sourceSets] maps a source set name to its directories, [composeRuntime]
     * is null when unknown.
     */
    @Serializable
    data class Compilation(
        val id: String,
        val sourceSets: Map<String, Set<String>>,
        val test: Boolean,
        val composeRuntime: Boolean?,
        val projectDependencies: Set<String>,
        val ownedSourceSets: Map<String, Set<String>> = sourceSets,
    )
}
