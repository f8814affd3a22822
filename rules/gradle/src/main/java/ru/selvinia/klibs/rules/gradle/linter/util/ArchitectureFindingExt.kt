/*
 * Formats a finding as a readable message, or as its rule, path, subject and message joined by the
 * finding's field separator.
 */
package ru.selvinia.klibs.rules.gradle.linter.util

import ru.selvinia.klibs.rules.gradle.linter.model.ArchitectureFinding

internal fun ArchitectureFinding.describe(): String = "$path: $message [$rule]"

internal fun ArchitectureFinding.toLine(): String = listOf(
    rule,
    path,
    subject,
    message
).joinToString(ArchitectureFinding.FIELD_SEPARATOR)
