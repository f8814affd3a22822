/*
 * Checks qualified calls for arithmetic ahead of the call, both inside a parenthesized receiver
 * and as chained operator function calls. `visitQualifiedExpression` runs both checks on each
 * qualified expression, so one expression can yield two findings. Both checks skip expressions
 * whose resolved type is String, which needs the Analysis API. `OPERATOR_NAMES` links the two
 * checks: its tokens find written operators, and its values find operator function calls.
 */
package ru.selvinia.klibs.rules.formatting.detekt

import com.intellij.psi.tree.IElementType
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtParenthesizedExpression
import org.jetbrains.kotlin.psi.KtQualifiedExpression

/**
 * A trailing call on parenthesized arithmetic is written as a named operator function, or, once
 * it has more than one operator, the value gets a `val` first. A chain of two or more operator
 * function calls before a call is named in a `val` as well. String expressions are not checked.
 */
class OperatorBeforeTrailingCall(config: Config) : Rule(config, DESCRIPTION), RequiresAnalysisApi {

    /**
     * An expression whose type cannot be resolved counts as not a String.
     */
    private fun isString(expression: KtExpression): Boolean = analyze(expression) {
        expression.expressionType?.isStringType == true
    }

    /** The arithmetic binary operations in this expression and its operands, outermost first. */
    private fun KtExpression?.arithmeticOperations(): List<KtBinaryExpression> = when (this) {
        is KtParenthesizedExpression -> expression.arithmeticOperations()
        is KtBinaryExpression -> when (operationToken) {
            in OPERATOR_NAMES -> listOf(this) + left.arithmeticOperations() + right.arithmeticOperations()
            else -> emptyList()
        }
        else -> emptyList()
    }

    /**
     * Matches by callee text only, so `x.times(y)` gives "times" and `x.foo()` gives null.
     */
    private fun KtExpression.arithmeticCallName(): String? {
        val qualified = this as? KtQualifiedExpression ?: return null
        val call = qualified.selectorExpression as? KtCallExpression ?: return null
        return when (val name = call.calleeExpression?.text) {
            in OPERATOR_NAMES.values -> name
            else -> null
        }
    }

    private fun checkParenthesizedReceiver(expression: KtQualifiedExpression) {
        // Only receivers such as `(a - b).abs()` are checked here.
        val receiver = expression.receiverExpression as? KtParenthesizedExpression ?: return
        val inner = receiver.expression ?: return
        if (isString(inner)) return

        val operations = inner.arithmeticOperations()
        // A receiver such as `(a && b)` holds no arithmetic tokens and is not reported.
        if (operations.isEmpty()) return

        // `(a - b).abs()` has one operation and suggests 'a.minus(b)'; `(a + b * c).abs()` has
        // two, so the message asks for a val.
        val message = if (operations.size == 1) {
            val operation = operations.single()
            // Cannot fail, because arithmeticOperations collects only tokens that are keys of
            // OPERATOR_NAMES.
            val function = OPERATOR_NAMES.getValue(operation.operationToken)
            "Write '${operation.left?.text}.$function(${operation.right?.text})' instead " +
                "of '${receiver.text}' before the trailing call, so the chain reads left to right."
        } else {
            "Name the value of '${receiver.text}' in a val, then make the call on it."
        }
        report(Finding(Entity.from(receiver), message))
    }

    private fun checkArithmeticChain(expression: KtQualifiedExpression) {
        if (expression.arithmeticCallName() == null) return
        if (isString(expression)) return
        // At least two operator calls are needed: `a.plus(b).times(c)` qualifies, while
        // `a.plus(b)` stops here because `a` is not an operator call.
        if (expression.receiverExpression.arithmeticCallName() == null) return

        // Report only the outermost operator of a chain, so one expression yields one finding.
        val parent = expression.parent as? KtQualifiedExpression
        // In `a.plus(b).times(c).minus(d)`, the inner `a.plus(b).times(c)` is skipped because its
        // parent is also an operator call on it.
        if (parent != null && parent.receiverExpression == expression && parent.arithmeticCallName() != null) {
            return
        }

        report(
            Finding(
                Entity.from(expression),
                "Name the value in a val instead of chaining '${expression.text}': " +
                    "two or more operators before a call are named first.",
            ),
        )
    }

    override fun visitQualifiedExpression(expression: KtQualifiedExpression) {
        // Visiting children first means inner qualified expressions are checked as well.
        super.visitQualifiedExpression(expression)
        checkParenthesizedReceiver(expression)
        checkArithmeticChain(expression)
    }

    private companion object {
        /**
         * The keys are matched against binary operation tokens, and the values against callee
         * names of calls.
         */
        @JvmField
        val OPERATOR_NAMES: Map<IElementType, String> = mapOf(
            KtTokens.PLUS to "plus",
            KtTokens.MINUS to "minus",
            KtTokens.MUL to "times",
            KtTokens.DIV to "div",
            KtTokens.PERC to "rem",
        )

        const val DESCRIPTION =
            "Arithmetic before a trailing call is a named function, or a val when it grows."
    }
}
