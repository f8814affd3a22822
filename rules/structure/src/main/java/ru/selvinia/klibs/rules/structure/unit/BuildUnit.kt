package ru.selvinia.klibs.rules.structure.unit

import java.io.File

/**
 * One build unit: a Gradle module, or the root build.
 */
data class BuildUnit(
    /** The Gradle path, such as `":features:domain"` for a module. */
    val path: String,
    val directory: File,
    val isEntryPoint: Boolean,
    val isRoot: Boolean,
    /** Gradle paths from a `project(...)` dependency, which refer to modules of this build. */
    val projectDependencies: Set<String>,
) {
    /** The last segment of [path]. */
    val name: String get() = path.substringAfterLast(':')
}
