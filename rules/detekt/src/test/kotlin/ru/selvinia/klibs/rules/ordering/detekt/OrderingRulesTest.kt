/*
 * Runs the ordering rules on classes and top-level declarations laid out in the wrong order and in
 * an accepted one, and compares the exact messages in order.
 */
package ru.selvinia.klibs.rules.ordering.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class OrderingRulesTest {

    @Test
    fun calleeBeforeCaller() {
        val findings = CalleeBeforeCaller(Config.empty).messages(
            """
            fun caller() = callee()
            fun callee() = 1
            fun a(): Int = b()
            fun b(): Int = c()
            fun c(): Int = a()
            class Box {
                fun open() = this.close()
                fun close() = 1
            }
            """,
        )
        // The Box finding comes first in the expected list, although Box is declared after caller.
        // The cycle a → b → c → a, where some callee is always below its caller, gives no message.
        assertEquals(
            listOf(
                "'open' calls 'close', which is declared below it: move 'close' above 'open'.",
                "'caller' calls 'callee', which is declared below it: move 'callee' above 'caller'.",
            ),
            findings,
        )
    }

    @Test
    fun constantOutsideCompanion() {
        val findings = ConstantOutsideCompanion(Config.empty).messages(
            """
            class A {
                val limit = 10
                val name = "n${'$'}limit"
                var count = 0
            }
            private object Keys { val KEY = "k" }
            """,
        )
        // limit is reported. The string template name and the var count pass. The private object
        // Keys gets a single message covering all its constants.
        assertEquals(
            listOf(
                "Move the constant 'limit' to the companion object: class-level constants live there.",
                "Move the constants of 'Keys' to the companion object of the type that uses them: " +
                    "a private object of constants beside a type is forbidden.",
            ),
            findings,
        )
    }

    @Test
    fun declarationOrder() {
        val findings = DeclarationOrder(Config.empty).messages(
            """
            class A {
                fun f() = 1
                val x = 1
                companion object
                val y = 2
            }
            fun g() = 1
            val PreviewUser = 1
            """,
        )
        // x, declared after the function f, and y, declared after the companion object, are
        // reported. Top-level g followed by PreviewUser gives no message.
        assertEquals(
            listOf(
                "'x' goes before functions: properties, secondary constructors, functions, init blocks, " +
                    "then the companion object.",
                "'y' goes before the companion object: the companion object is the last declaration of a class, " +
                    "nested types included.",
            ),
            findings,
        )
    }

    @Test
    fun propertyReadBeforeDeclaration() {
        val findings = PropertyReadBeforeDeclaration(Config.empty).messages(
            """
            class A {
                val a = b + 1
                val later = { b }
                val b = 2
            }
            """,
        )
        // Only the read in a's initializer is reported, since the lambda in later reads b only
        // when it is invoked.
        assertEquals(
            listOf(
                "'b' is read before it is declared, while the object is still being constructed: " +
                    "declare 'b' above this line or read it in code that runs later.",
            ),
            findings,
        )
    }
}
