/*
 * Runs the lambda rules on pairs of lambdas, one reported and one accepted, and compares the exact
 * messages.
 */
package ru.selvinia.klibs.rules.lambda.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class LambdaRulesTest {

    @Test
    fun implicitItParameter() {
        val findings = ImplicitItParameter(Config.empty).messages(
            """
            val a = listOf(1).map { it + 1 }
            val b = listOf(1).map { x -> x + 1 }
            """,
        )
        // Only a's lambda, which uses `it`, is reported; b names its parameter x.
        assertEquals(listOf("Name the lambda parameter instead of using the implicit `it`."), findings)
    }

    @Test
    fun lambdaSingleIfGuard() {
        val findings = LambdaSingleIfGuard(Config.empty).messages(
            """
            fun f(xs: List<Int>) {
                xs.forEach { x ->
                    if (x > 0) {
                        println(x)
                        println(x)
                    }
                }
                xs.forEach { x ->
                    if (x > 0) println(x)
                }
            }
            """,
        )
        // The if block with two statements is reported. The single-statement if without braces in
        // the second forEach passes.
        assertEquals(
            listOf(
                "Invert the condition into a guard, 'if (!condition) return@forEach', and put the body after it: " +
                    "a lambda whose whole body is one if is a guard.",
            ),
            findings,
        )
    }

    @Test
    fun trivialLambdaReference() {
        val findings = TrivialLambdaReference(Config.empty).messages(
            """
            fun square(x: Int) = x * x
            fun f(xs: List<Int>) = xs.map { x -> square(x) } + xs.map { x -> square(x + 1) }
            """,
        )
        // Only the lambda that passes x unchanged is reported; square(x + 1) changes the argument,
        // so it stays a lambda.
        assertEquals(
            listOf("Replace the lambda with the function reference ::square: the lambda only passes its parameters on."),
            findings,
        )
    }
}
