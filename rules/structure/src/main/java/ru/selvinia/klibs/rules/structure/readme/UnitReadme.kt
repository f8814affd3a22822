package ru.selvinia.klibs.rules.structure.readme

import ru.selvinia.klibs.rules.structure.unit.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.StructureViolation
import java.io.File

/**
 * ## The unit has a README of one sentence
 * Every unit except the root has a `README.md` that states its responsibility in one sentence:
 * a responsibility that does not fit one sentence is the signal to split the unit.
 *
 * ### Wrong:
 * ```text
 * // somefeature/README.md
 * We parse the configuration and render the menu. We also persist the stores and log everything.
 * // two sentences: the second one is a second responsibility.
 * ```
 *
 * ### Proper:
 * ```text
 * // somefeature/README.md
 * Turns raw configuration into a rendered inventory menu.
 * // one sentence: any further responsibility appears as a violation of this line first.
 * ```
 *
 * Sentences are counted as sentence-ends outside of empty lines and headings by a deliberately
 * plain counter: a punctuation mark inside a proper noun ends a sentence early, and only the
 * listed abbreviations are dropped before counting.
 */
internal class UnitReadme : StructureCheck {

    override fun check(unit: BuildUnit): List<StructureViolation> {
        if (unit.isRoot) return emptyList()

        val readme = File(unit.directory, README)

        // isFile is false for a directory named README.md, so that case is reported as missing
        // too.
        if (!readme.isFile) {
            val message = "Add a $README of one sentence that states the responsibility of ${unit.path}."
            return listOf(StructureViolation(RULE, README, README, message))
        }

        val sentences = countSentences(readme)
        return if (sentences == 1) {
            emptyList()
        } else {
            val message = "$README of ${unit.path} has $sentences sentences, expected one: a responsibility " +
                "that does not fit one sentence is the signal to split the unit."
            listOf(StructureViolation(RULE, README, README, message))
        }
    }

    /**
     * What counts as a sentence is punctuation followed by a space or the end of the text, outside
     * of empty lines and headings, with the listed abbreviations dropped first so that
     * `(e.g. a board)` and `memory, i.e. the behaviour` stay one sentence. A README without prose
     * counts as zero sentences, any other as at least one.
     */
    private fun countSentences(readme: File): Int {
        // Abbreviations are dropped after joining, so their dots never reach SENTENCE_END. Lines
        // join with a space, so a period that ends one line counts.
        val prose = readme.readLines()
            .map(String::trim)
            .filterNot { line ->
                line.isEmpty() ||
                        line.startsWith("#")
            }
            .joinToString(" ")
            .replace(ABBREVIATION, "")
        // Blank prose yields zero, which fails the check just as two sentences would.
        if (prose.isBlank()) return 0
        // Prose with no end mark, such as "Turns config into a menu", still counts as one
        // sentence.
        return SENTENCE_END.findAll(prose).count().coerceAtLeast(1)
    }

    private companion object {
        const val RULE = "UnitReadme"
        const val README = "README.md"
        @JvmField
        val SENTENCE_END = Regex("""[.!?](\s|$)""")
        @JvmField
        val ABBREVIATION = Regex("""\b(e\.g|i\.e|etc|vs)\.""", RegexOption.IGNORE_CASE)
    }
}
