/*
 * Tells whether a unit name is one of a fixed set of platform names, by exact, case-sensitive
 * match.
 */
package ru.selvinia.klibs.rules.structure.unit.structure

fun String.isPlatformUnitName(): Boolean = this in PLATFORM_UNIT_NAMES

private val PLATFORM_UNIT_NAMES = setOf("bukkit", "bungee", "fabric", "forge", "neoforge", "paper", "spigot", "velocity")
