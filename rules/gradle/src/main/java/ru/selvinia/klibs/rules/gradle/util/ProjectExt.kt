package ru.selvinia.klibs.rules.gradle.util

import org.gradle.api.Project

private val KOTLIN_PLUGIN_IDS = listOf(
    "org.jetbrains.kotlin.jvm",
    "org.jetbrains.kotlin.multiplatform",
    "org.jetbrains.kotlin.android",
)

/** True once any of the Kotlin JVM, Multiplatform or Android plugins is applied. */
internal fun Project.hasKotlinPlugin(): Boolean = KOTLIN_PLUGIN_IDS.any(pluginManager::hasPlugin)
