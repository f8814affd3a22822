/*
 * Tests UnitReadme, which asks every non-root unit for a README.md of exactly one sentence. A
 * helper writes or deletes the file in a temporary directory and runs the check on :modules:auth.
 * The cases cover a missing file, the root exemption, sentence counting with headings and
 * abbreviations, and the message for a wrong count.
 */
package ru.selvinia.klibs.rules.structure.readme.structure

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir
import ru.selvinia.klibs.rules.structure.unit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

class UnitReadmeTest {

    @TempDir
    lateinit var directory: File

    /**
     * A null text deletes the file, so the missing-file case holds whatever an earlier call wrote.
     */
    private fun check(readme: String?): List<StructureViolation> {
        File(directory, "README.md").apply { if (readme == null) delete() else writeText(readme) }
        return UnitReadme().check(unit(":modules:auth", directory = directory))
    }

    @Test
    fun `UnitReadme asks for a README of one sentence`() {
        assertEquals(
            listOf(
                StructureViolation(
                    "UnitReadme",
                    "README.md",
                    "README.md",
                    "Add a README.md of one sentence that states the responsibility of :modules:auth.",
                ),
            ),
            check(null),
        )
        // The README was just deleted, yet the root unit gets no violation.
        assertEquals(emptyList(), UnitReadme().check(unit(":", directory = directory, isRoot = true)))
        // Headings are dropped; abbreviations and a dot inside a version end no sentence.
        assertEquals(emptyList(), check("# Auth.\n\n## Scope. Usage.\nSigns users in, e.g. by mail, i.e. OTP vs. password,\nfor v1.2 etc. only.\n"))
        // Text with no closing full stop still counts as one sentence.
        assertEquals(emptyList(), check("Signs users in"))
    }

    @Test
    fun `UnitReadme counts the sentences of the text`() {
        val message = { count: Int ->
            "README.md of :modules:auth has $count sentences, expected one: a responsibility " +
                "that does not fit one sentence is the signal to split the unit."
        }
        // A full stop, an exclamation mark and a question mark each end a sentence, giving three;
        // the line break ends none.
        assertEquals(listOf(message(3)), check("Signs users in. Keeps sessions!\nWhy?").map { it.message })
        // A file with only a heading counts zero sentences and is reported through the count
        // message, not as missing.
        assertEquals(listOf(message(0)), check("# Auth\n\n").map { it.message })
    }
}
