/*
 * Builds a UnitContext from detekt config, preferring YAML read from the path in "unitContextFile"
 * over inline "unitContext" YAML, then merges its technology words with the caller's list.
 */
package ru.selvinia.klibs.rules.detekt.util

import dev.detekt.api.Config
import java.io.File
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.util.toUnitContext

fun Config.unitContextOrNull(): UnitContext? {
    val path = valueOrNull<String>("unitContextFile").orEmpty()
    if (path.isNotEmpty()) return File(path).readText().toUnitContext()
    // Empty inline YAML counts as absent, so null results when neither key holds text.
    val yaml = valueOrNull<String>("unitContext")?.ifEmpty { null }
    return yaml?.toUnitContext()
}

fun Config.projectTechnologyWords(additional: List<String>): List<String> =
    (unitContextOrNull()?.technologyWords.orEmpty() + additional).distinct()
