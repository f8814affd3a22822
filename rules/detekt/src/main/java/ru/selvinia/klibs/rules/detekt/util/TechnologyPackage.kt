package ru.selvinia.klibs.rules.detekt.util

import ru.selvinia.klibs.rules.core.technology.util.isTechnologyName

/**
 * Compared case-sensitively against the whole segment, as project words are.
 */
private val STORAGE_KINDS = setOf("entity", "table")

/**
 * Whether package [segment] means a concrete storage/transport technology:
 * a technology word, a storage kind (`entity`/`table`), or a project technology word.
 */
internal fun isTechnologySegment(segment: String, projectWords: List<String>): Boolean =
    isTechnologyName(segment) || segment in STORAGE_KINDS || segment in projectWords
