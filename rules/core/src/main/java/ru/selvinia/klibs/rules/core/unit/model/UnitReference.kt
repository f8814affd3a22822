package ru.selvinia.klibs.rules.core.unit.model

/** A unit named by its Gradle project path, for example ":core". */
data class UnitReference(val path: String)
