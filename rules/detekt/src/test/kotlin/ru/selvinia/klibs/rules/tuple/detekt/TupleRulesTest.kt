/*
 * Checks that AnonymousTuple reports Pair and Triple uses in type aliases, return types,
 * constructor calls and `to` pairs, with one fixed message per finding.
 */
package ru.selvinia.klibs.rules.tuple.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class TupleRulesTest {

    @Test
    fun anonymousTuple() {
        val code = """
            typealias Point = Pair<Int, Int>
            fun f(p: Point): Triple<Int, Int, Int> = Triple(1, 2, 3)
            val e = 1 to "a"
            val m = mapOf(1 to "a")
        """
        // The expected messages are compared as an ordered list, so both the number of findings
        // and their order must match.
        assertEquals(
            listOf("Pair", "Pair", "Triple", "Triple", "Pair").map {
                "Replace $it with a data class whose properties are named."
            },
            AnonymousTuple(Config.empty).messages(code),
        )
    }
}
