/*
 * One broken rule with its message, which StructureChecker sorts by path, then rule, then subject.
 */
package ru.selvinia.klibs.rules.structure.unit

data class StructureViolation(
    val rule: String,
    val path: String,
    val subject: String,
    val message: String,
)
