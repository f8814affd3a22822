/*
 * Derives candidate technology names from dependency coordinates by taking the last group segment,
 * the artifact up to its first hyphen and the artifact's leading camel-case word. Candidates are
 * lowercased, must match TECHNOLOGY_WORD and must not be generic words.
 */
package ru.selvinia.klibs.rules.gradle.linter.util

// Lowercase word of at least three characters starting with a letter
private val TECHNOLOGY_WORD = Regex("[a-z][a-z0-9]{2,}")
/**
 * Matches the first camel-case word: okHttp gives ok, and Room gives Room.
 */
private val CAMEL_CASE_HEAD = Regex("^[A-Z]?[a-z0-9]+")

/**
 * Generic words that are not technology names
 */
private val NON_TECHNOLOGY_WORDS = setOf(
    "android",
    "annotation",
    "api",
    "bom",
    "command",
    "common",
    "component",
    "composable",
    "compose",
    "context",
    "core",
    "database",
    "di",
    "entity",
    "error",
    "event",
    "expansion",
    "foundation",
    "gradle",
    "gui",
    "job",
    "jvm",
    "kotlin",
    "kotlinx",
    "lifecycle",
    "material",
    "material3",
    "menu",
    "migration",
    "model",
    "plugin",
    "route",
    "runtime",
    "screen",
    "service",
    "slot",
    "stub",
    "table",
    "test",
    "theme",
    "ui",
    "usecase",
    "util",
    "viewmodel",
    "warmup"
)

/**
 * Extracts technology words from dependency coordinates in `group:artifact` form
 */
fun findTechnologyWords(coordinates: List<String>): Set<String> = coordinates
    .flatMap { coordinate ->
        val group = coordinate.substringBefore(':').substringAfterLast('.')
        // Without a colon, substringAfter returns the whole coordinate, so the group and the
        // artifact derive from the same text.
        val artifact = coordinate.substringAfter(':').substringBefore('-')
        // For org.foo:okHttp-x this gives foo, okHttp and ok; after lowercasing, ok is too short
        // and the result is foo and okhttp.
        listOfNotNull(group, artifact, CAMEL_CASE_HEAD.find(artifact)?.value)
    }
    .map(String::lowercase)
    .filter(TECHNOLOGY_WORD::matches)
    .filterNot { it in NON_TECHNOLOGY_WORDS }
    .toSet()
