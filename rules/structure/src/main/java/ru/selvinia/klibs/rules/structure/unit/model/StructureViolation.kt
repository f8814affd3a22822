/*
 * One finding from a structure check: the rule that fired, where it applies, its subject and the
 * message to show.
 */
package ru.selvinia.klibs.rules.structure.unit.model

data class StructureViolation(
    val rule: String,
    val path: String,
    val subject: String,
    val message: String,
)
