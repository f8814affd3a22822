/*
 * Enforces that every non-root unit has a README.md whose prose holds exactly one sentence. check
 * skips the root unit and reports a missing file. Otherwise it reports any count from
 * countSentences other than one. countSentences drops blank lines and '#' heading lines, joins the
 * rest with spaces, strips a few abbreviations so their dots are not read as sentence ends, and
 * then counts end punctuation.
 */
package ru.selvinia.klibs.rules.structure.readme.structure

import java.io.File
import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation
import kotlin.jvm.JvmField
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * `UnitReadme` - every unit (except root) must have `README.md` with one sentence.
 * A responsibility that won't fit into one sentence is a reason to split the unit.
 */
class UnitReadme : StructureCheck {

    override fun check(unit: BuildUnit): List<StructureViolation> {
        if (unit.isRoot) return emptyList()
        val readme = File(unit.directory, README)
        if (!readme.isFile) {
            return listOf(
                StructureViolation(
                    rule = RULE,
                    path = README,
                    subject = README,
                    message = "Add a $README of one sentence that states the responsibility of ${unit.path}."
                )
            )
        }
        val sentences = countSentences(readme)
        // Both extremes fail: prose such as 'Parses input. Writes output.' counts 2, and a README
        // with only headings counts 0.
        if (sentences == 1) return emptyList()
        return listOf(
            StructureViolation(
                rule = RULE,
                path = README,
                subject = README,
                message = "$README of ${unit.path} has $sentences sentences, expected one: a responsibility " +
                    "that does not fit one sentence is the signal to split the unit."
            )
        )
    }

    private fun countSentences(readme: File): Int {
        val text = readme.readLines()
            .map { it.trim() }
            .filterNot { it.isEmpty() || it.startsWith("#") }
            .joinToString(" ")
            .replace(ABBREVIATION, "")
        if (text.isBlank()) return 0
        // Non-blank prose with no end punctuation at all still counts as one sentence.
        return SENTENCE_END.findAll(text).count().coerceAtLeast(1)
    }

    private companion object {
        const val RULE = "UnitReadme"
        const val README = "README.md"

        @JvmField
        val SENTENCE_END = Regex("[.!?](\\s|$)")

        @JvmField
        val ABBREVIATION = Regex("\\b(e\\.g|i\\.e|etc|vs)\\.", RegexOption.IGNORE_CASE)
    }
}
