/*
 * Classifies a Kotlin file as test source by path, or as technology-bound by package segments.
 */
package ru.selvinia.klibs.rules.detekt.util

import org.jetbrains.kotlin.psi.KtFile

private val TEST_SOURCE_SET = Regex("(^|/)(test|testFixtures|[A-Za-z0-9]*Test)/")

/**
 * Backslashes become slashes so Windows paths match.
 */
internal fun KtFile.isTestSource(): Boolean = TEST_SOURCE_SET.containsMatchIn(virtualFilePath.replace('\\', '/'))

internal fun KtFile.isInTechnologyPackage(projectWords: List<String>): Boolean =
    packageFqName.pathSegments().map { it.asString() }.any { isTechnologySegment(it, projectWords) }
