/*
 * Describes one build module as the structure checks see it: its path, directory, kind flags,
 * project dependencies and optional contexts.
 */
package ru.selvinia.klibs.rules.structure.unit.model

import java.io.File
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import kotlin.text.substringAfterLast

/**
 * One module of the build, as seen by the structure checks
 */
class BuildUnit(
    val path: String,
    val directory: File,
    val isEntryPoint: Boolean,
    val isRoot: Boolean,
    val projectDependencies: Set<String>,
    val isLibrary: Boolean = false,
    val context: UnitContext? = null,
    val dependencyContexts: Map<String, UnitContext> = emptyMap(),
    val isConventionPlugin: Boolean = false,
) {

    /**
     * The last segment of path after ':', so ':rules:structure' gives 'structure'; a path without
     * ':' is returned whole.
     */
    val name: String
        get() = path.substringAfterLast(':')
}
