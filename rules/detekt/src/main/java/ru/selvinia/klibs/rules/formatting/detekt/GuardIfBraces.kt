/*
 * Flags an `if` with no `else` whose braced body is exactly one `return`, when the braceless form
 * `if (condition) return ...` fits on one line. The line limit is read lazily from the root
 * config's `style > MaxLineLength > maxLineLength`, falling back to 120. Each visited `if` is
 * checked after its children, and the rebuilt one-line text plus the column of `if` is compared
 * with that limit.
 */
package ru.selvinia.klibs.rules.formatting.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtIfExpression
import org.jetbrains.kotlin.psi.KtReturnExpression

/**
 * An `if` whose whole body is a single `return` is one line, no braces, while it fits within the
 * configured `style > MaxLineLength > maxLineLength`.
 *
 * An `if` with an `else` is not checked.
 */
class GuardIfBraces(config: Config) : Rule(config, DESCRIPTION) {
    private val maxLineLength: Int by lazy {
        // Climbs parent links until a config is its own parent, so the limit comes from the root
        // and not from this rule's own subconfig.
        val rootConfig = generateSequence(config) { current ->
            current.parent.takeIf { it !== current }
        }.last()
        rootConfig.subConfig("style").subConfig("MaxLineLength")
            .valueOrDefault("maxLineLength", DEFAULT_MAX_LINE_LENGTH)
    }

    /** 0-based column of the `if` keyword. */
    private fun columnOf(expression: KtIfExpression): Int {
        val text = expression.containingFile.text
        val start = expression.textRange.startOffset
        // At offset 0 the search from -1 finds nothing, giving line start 0; for text "a\n    if"
        // the start is 6, the newline is at 1, so the column is 4.
        val lineStart = text.lastIndexOf('\n', start - 1) + 1
        return start - lineStart
    }

    override fun visitIfExpression(expression: KtIfExpression) {
        // Children are visited first, so `if` expressions nested inside this one are checked too.
        super.visitIfExpression(expression)
        // A `then` without braces is not a block, so guards already written on one line end here.
        val statement = expression.then
            .let { it as? KtBlockExpression }
            ?.statements
            ?.singleOrNull()
            ?: return
        if (statement !is KtReturnExpression) return
        if (expression.`else` != null) return
        val condition = expression.condition?.text ?: return

        val oneLine = "if ($condition) ${statement.text}"
        // A condition or return value spanning several lines cannot become a one-line guard.
        if ('\n' in oneLine) return
        // At column 4, a 116-character guard ends at 120 and is reported; at 117 characters it is
        // skipped.
        if (columnOf(expression) + oneLine.length > maxLineLength) return

        report(
            Finding(
                Entity.from(expression),
                "Write the guard on one line without braces: '$oneLine'.",
            ),
        )
    }

    private companion object {
        const val DEFAULT_MAX_LINE_LENGTH = 120

        const val DESCRIPTION =
            "An if whose whole body is one return is one line without braces when it fits."
    }
}
