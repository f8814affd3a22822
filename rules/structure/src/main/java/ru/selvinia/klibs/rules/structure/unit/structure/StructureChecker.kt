/*
 * Runs every configured check on a unit and merges their violations into one list. The list is
 * sorted by path, then rule, then subject, so its order does not depend on the order of the
 * checks.
 */
package ru.selvinia.klibs.rules.structure.unit.structure

import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

class StructureChecker(private val checks: List<StructureCheck>) {

    fun check(unit: BuildUnit): List<StructureViolation> =
        checks
            .flatMap { it.check(unit) }
            .sortedWith(compareBy({ it.path }, { it.rule }, { it.subject }))
}
