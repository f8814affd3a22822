package ru.selvinia.klibs.rules.structure.unit

/**
 * Runs every check on a unit and returns all their violations, ordered by path, rule and subject.
 */
class StructureChecker(private val checks: List<StructureCheck>) {

    /**
     * The stable sort makes the output independent of the order of the checks.
     */
    fun check(unit: BuildUnit): List<StructureViolation> =
        checks.flatMap { it.check(unit) }
            .sortedWith(compareBy(StructureViolation::path, StructureViolation::rule, StructureViolation::subject))

}
