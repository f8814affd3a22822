package ru.selvinia.klibs.rules.gradle.linter.model

import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

/** One Android variant's Kotlin source directories. */
internal class AndroidVariantSources(
    val name: String,
    val kotlinDirectories: Provider<out Collection<Directory>>,
)
