/*
 * One rule applied to a build unit, returning its violations, or an empty list when the unit
 * passes.
 */
package ru.selvinia.klibs.rules.structure.unit

interface StructureCheck {
    fun check(unit: BuildUnit): List<StructureViolation>
}
