package ru.selvinia.klibs.rules.formatting.detekt

import com.intellij.psi.PsiElement
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.allChildren

/**
 * A function uses an expression body only when it fits on one line: its signature and its whole
 * body. An expression body on one line passes; one that spans several lines is reported and is
 * to be written as a block body with an explicit `return` instead.
 *
 * Good:
 *
 * ```kotlin
 * fun point(absX: Double, absY: Double): Point? = Point(absX, absY).takeIf { absX.isFinite() }
 * fun label(): String = prefix + suffix
 * ```
 *
 * Bad:
 *
 * ```kotlin
 * fun label() =
 *     prefix + suffix
 *
 * fun point(absX: Double, absY: Double): Point? =
 *     Point(absX, absY)
 * ```
 */
internal class ExpressionBodyOnOneLine(config: Config) : Rule(
    config,
    DESCRIPTION
) {

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        // Neither an equals sign nor a block body means no body at all, as in an abstract or
        // interface function, so there is nothing to check.
        if (function.hasBlockBody() || function.equalsToken == null) return
        if (isOnOneLine(function)) return
        report(
            Finding(
                Entity.from(function),
                "The expression-body function '${function.name}' spans several lines: use a " +
                    "block body with an explicit return; an expression body is one line, " +
                    "signature and body."
            )
        )
    }

    /** The function reads as one unit: nothing in its header or its body crosses a line break. */
    private fun isOnOneLine(function: KtNamedFunction): Boolean {
        val body = function.bodyExpression ?: return true
        val text = function.containingFile.text
        // A break anywhere from the header start to the body end counts: `fun label() =\n
        // prefix + suffix` and a multi-line lambda in `= run { ... }` are both reported.
        val declaration = text.substring(declarationStart(function), body.textRange.endOffset)
        return '\n' !in declaration
    }

    /**
     * Where the function's header starts, for measuring one line: at its first modifier keyword,
     * past any KDoc and annotations; without a modifier keyword, at `fun`.
     */
    private fun declarationStart(function: KtNamedFunction): Int {
        // Annotations share the modifier list, so only keyword tokens are taken. An annotation on
        // its own line above `private fun` does not count as a break.
        val firstModifier = function.modifierList
            ?.allChildren
            ?.firstOrNull { it.node.elementType is KtModifierKeywordToken }
        return (firstModifier ?: function.funKeyword ?: function).textRange.startOffset
    }

    private companion object {
        const val DESCRIPTION =
            "An expression body is used only when the signature and the body are one line."
    }
}
