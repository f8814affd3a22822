/*
 * Contract for one structure rule: it takes a build unit and returns its violations, which are
 * empty when the unit complies.
 */
package ru.selvinia.klibs.rules.structure.unit.api

import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

interface StructureCheck {

    fun check(unit: BuildUnit): List<StructureViolation>
}
