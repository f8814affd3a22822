/*
 * Lets a unit name be tested as a technology name by delegating to the shared core predicate.
 */
package ru.selvinia.klibs.rules.structure.unit.structure

import ru.selvinia.klibs.rules.core.technology.util.isTechnologyName

fun String.isTechnologyUnitName(): Boolean = isTechnologyName(this)
