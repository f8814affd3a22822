package ru.selvinia.klibs.rules.core.unit.util

import kotlinx.serialization.json.Json
import ru.selvinia.klibs.rules.core.unit.model.UnitContext

/** Compact JSON: one line, and tabs or line breaks inside values are escaped. */
fun UnitContext.encode(): String = Json.encodeToString(UnitContext.serializer(), this)

fun String.toUnitContext(): UnitContext = Json.decodeFromString(UnitContext.serializer(), this)
