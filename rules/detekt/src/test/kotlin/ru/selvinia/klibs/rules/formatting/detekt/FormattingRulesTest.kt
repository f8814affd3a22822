/*
 * Runs each formatting rule on a snippet that mixes a violating form with conforming ones. It
 * expects exactly the listed messages in that order, so the conforming forms fix what each rule
 * must leave alone.
 */
package ru.selvinia.klibs.rules.formatting.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class FormattingRulesTest {

    @Test
    fun argumentPerLine() {
        val findings = ArgumentPerLine(Config.empty).messages(
            """
            fun f(a: Int, b: Int, c: () -> Unit) {}
            fun g() = f(1, 2) { }
            fun h() = f(
                1,
                2,
            ) { }
            """,
        )
        // Only g's call is reported. Its count of 3 includes the trailing lambda. The declaration
        // of f and h's call, which puts each value argument on its own line, give no message.
        assertEquals(listOf("'f' takes 3 arguments: put each argument on its own line."), findings)
    }

    @Test
    fun booleanOperatorWrapping() {
        val findings = BooleanOperatorWrapping(Config.empty).messages(
            """
            fun f(a: Boolean, b: Boolean) = a && b
            fun g(a: Boolean, b: Boolean) = a
                || b
            """,
        )
        // `a && b` on one line gives no message; only the operator that starts a continuation line
        // is reported.
        assertEquals(
            listOf(
                "The condition is wrapped at '||': split it into guard clauses or named vals, " +
                    "or chain the named values with .and()/.or(), one step per line.",
            ),
            findings,
        )
    }

    @Test
    fun explicitInvoke() {
        val findings = ExplicitInvoke(Config.empty).messages(
            """
            fun f(check: (Int) -> Boolean) = check(1)
            fun g(check: (Int) -> Boolean) = check.invoke(1)
            fun h(f: (Int) -> Boolean) = f(1)
            """,
        )
        // Only the direct call through the parameter check is reported. check.invoke(1) and h's
        // direct call f(1) give no message.
        assertEquals(
            listOf("'check' is a value: call it as 'check.invoke(\u2026)' so the reader sees a value being called."),
            findings,
        )
    }

    @Test
    fun expressionBodyOnOneLine() {
        val findings = ExpressionBodyOnOneLine(Config.empty).messages(
            """
            fun label() =
                "a"
            @Suppress("unused")
            private fun name() = "b"
            """,
        )
        // label, whose body starts on the next line, is reported. The one-line body of name passes
        // even with an annotation line above it.
        assertEquals(
            listOf(
                "The expression-body function 'label' spans several lines: use a block body with an explicit " +
                    "return; an expression body is one line, signature and body.",
            ),
            findings,
        )
    }

    @Test
    fun guardIfBraces() {
        val findings = GuardIfBraces(Config.empty).messages(
            """
            fun f(x: Int?): Int {
                if (x == null) {
                    return 0
                }
                if (x > 1) {
                    return 1
                } else {
                    println(x)
                }
                return x
            }
            """,
        )
        // The second if has an else branch and is not reported, so only the braced guard with a
        // lone return gives a message, quoting its one-line form.
        assertEquals(listOf("Write the guard on one line without braces: 'if (x == null) return 0'."), findings)
    }

    @Test
    fun operatorBeforeTrailingCall() {
        val findings = OperatorBeforeTrailingCall(Config.empty).messages(
            """
            fun f(a: Int, b: Int, s: String) {
                (a + b).toLong()
                (a + b * a).toLong()
                a.plus(b).minus(a).toLong()
                (s + a).length
            }
            """,
        )
        // One operator in parentheses gets the plus() rewrite. Two operators, whether inside
        // parentheses or as an explicit plus/minus chain, get the advice to name a val. (s +
        // a).length gives no message, and the expected messages follow the order of the
        // statements.
        assertEquals(
            listOf(
                "Write 'a.plus(b)' instead of '(a + b)' before the trailing call, so the chain reads left to right.",
                "Name the value of '(a + b * a)' in a val, then make the call on it.",
                "Name the value in a val instead of chaining 'a.plus(b).minus(a)': " +
                    "two or more operators before a call are named first.",
            ),
            findings,
        )
    }
}
