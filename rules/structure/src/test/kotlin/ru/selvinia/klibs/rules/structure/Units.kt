/*
 * Builds a BuildUnit for tests from a path and its dependency paths, with every other field
 * defaulted. A test names only what it checks, and duplicate dependencies collapse into one set
 * entry.
 */
package ru.selvinia.klibs.rules.structure

import java.io.File
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit

fun unit(
    path: String,
    vararg dependencies: String,
    directory: File = File("."),
    isEntryPoint: Boolean = false,
    isRoot: Boolean = false,
    isLibrary: Boolean = false,
    context: UnitContext? = null,
    contexts: Map<String, UnitContext> = emptyMap(),
    isConventionPlugin: Boolean = false,
) = BuildUnit(path, directory, isEntryPoint, isRoot, dependencies.toSet(), isLibrary, context, contexts, isConventionPlugin)
