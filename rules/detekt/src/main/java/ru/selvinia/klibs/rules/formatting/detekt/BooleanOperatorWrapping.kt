/*
 * Reports every && or || whose operator token is directly preceded or followed by whitespace that
 * contains a line break. The visitor recurses before checking, so each wrapped operator in a
 * nested condition produces its own finding.
 */
package ru.selvinia.klibs.rules.formatting.detekt

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtBinaryExpression

/**
 * A condition is never wrapped at && or ||.
 */
class BooleanOperatorWrapping(config: Config) : Rule(
    config,
    DESCRIPTION,
) {

    private fun isLineBreak(element: PsiElement?): Boolean {
        return element is PsiWhiteSpace && '\n' in element.text
    }

    override fun visitBinaryExpression(
        expression: KtBinaryExpression,
    ) {
        super.visitBinaryExpression(expression)
        val operation = expression.operationReference
        if (expression.operationToken != KtTokens.ANDAND &&
            expression.operationToken != KtTokens.OROR
        ) {
            return
        }
        // Both wrap styles are caught: "a &&\n b" through the next sibling and "a\n && b" through
        // the previous one.
        if (!isLineBreak(operation.prevSibling) && !isLineBreak(operation.nextSibling)) {
            return
        }
        report(
            Finding(
                Entity.from(operation),
                "The condition is wrapped at '${operation.text}': " +
                    "split it into guard clauses or named vals, or chain the named values " +
                    "with .and()/.or(), one step per line.",
            ),
        )
    }

    private companion object {
        const val DESCRIPTION = "A condition is never wrapped at && or ||."
    }
}
