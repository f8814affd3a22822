/*
 * Reports plain calls and supertype constructor calls that pass three or more arguments unless
 * every parenthesized argument starts on a new line. Both visitor overrides first recurse into
 * nested elements, then pass the callee text, the parenthesized argument list and the
 * trailing-lambda count to one shared check. Trailing lambdas count toward the threshold but are
 * never checked for placement.
 */
package ru.selvinia.klibs.rules.formatting.detekt

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtSuperTypeCallEntry
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList

/**
 * A call with three or more arguments puts each argument on its own line.
 */
class ArgumentPerLine(config: Config) : Rule(
    config,
    DESCRIPTION,
) {

    private fun startsOnOwnLine(argument: KtValueArgument): Boolean {
        // Walks backwards and skips comments, so an argument with a comment on the line above
        // still counts as starting its own line.
        val previous = generateSequence(argument.prevSibling, PsiElement::getPrevSibling)
            .firstOrNull { it !is PsiComment }
        // For the first argument, this whitespace must sit right after the opening parenthesis.
        return previous is PsiWhiteSpace && '\n' in previous.text
    }

    private fun check(
        call: KtElement,
        name: String?,
        argumentList: KtValueArgumentList?,
        trailingLambdaCount: Int,
    ) {
        // A call without parentheses, such as one with only a trailing lambda, has a null list and
        // is treated as empty.
        val arguments = argumentList?.arguments ?: emptyList()
        // For example, f(a, b) { } gives 2 + 1 = 3 and reaches the threshold.
        val argumentCount = arguments.size + trailingLambdaCount
        if (argumentCount < MIN_ARGUMENTS) return
        // Only the parenthesized arguments are checked, so a trailing lambda's position never
        // causes a report.
        if (arguments.all(::startsOnOwnLine)) return
        report(
            Finding(
                Entity.from(call),
                "'$name' takes $argumentCount arguments: put each argument on its own line.",
            ),
        )
    }

    override fun visitCallExpression(
        expression: KtCallExpression,
    ) {
        super.visitCallExpression(expression)
        check(
            call = expression,
            name = expression.calleeExpression?.text,
            argumentList = expression.valueArgumentList,
            trailingLambdaCount = expression.lambdaArguments.size,
        )
    }

    override fun visitSuperTypeCallEntry(
        call: KtSuperTypeCallEntry,
    ) {
        super.visitSuperTypeCallEntry(call)
        check(
            call = call,
            name = call.calleeExpression.text,
            argumentList = call.valueArgumentList,
            trailingLambdaCount = 0,
        )
    }

    private companion object {
        const val MIN_ARGUMENTS = 3
        const val DESCRIPTION = "A call with three or more arguments puts each argument on its own line."
    }
}
