package ru.selvinia.klibs.rules.konsist.layout.model

/**
 * One Kotlin file: its [path] relative to the project directory, its [packageName] ("" without a
 * package directive) and its directory below the source root, dotted like a package.
 */
data class KotlinSource(
    val path: String,
    val packageName: String,
    val directoryPackage: String,
)
