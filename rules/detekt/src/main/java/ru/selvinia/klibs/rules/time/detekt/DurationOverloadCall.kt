/*
 * Reports arguments to delay, withTimeout and the other calls in DURATION_CALLS when the argument
 * turns a Duration into a whole-unit number. Calls are matched by callee name only. isWholeUnit
 * then checks each argument's text shape, looking past toInt or toLong calls to reach the inWhole
 * property.
 */
package ru.selvinia.klibs.rules.time.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression

/**
 * A call with a Duration overload takes the Duration directly.
 *
 * Compliant:
 * ```
 * delay(1.seconds)
 * ```
 *
 * Report:
 * ```
 * delay(1.seconds.inWholeMilliseconds)
 *
 * delay(timeout.inWholeSeconds)
 * ```
 */
class DurationOverloadCall(config: Config) : Rule(config, DESCRIPTION) {

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)

        val name = expression.calleeExpression?.text
        // A call without a callee gives a null name. Null is not in the set, so such calls are
        // skipped.
        if (name !in DURATION_CALLS) return

        // Each matching argument gets its own finding, so a call with two converted arguments
        // reports twice.
        expression.valueArguments
            .mapNotNull { it.getArgumentExpression() }
            .filter { it.isWholeUnit() }
            .forEach { argument ->
                report(
                    Finding(
                        Entity.from(argument),
                        "Pass the Duration to $name instead of '${argument.text}': " +
                            "$name has a Duration overload.",
                    ),
                )
            }
    }

    private fun KtExpression.isWholeUnit(): Boolean {
        val dotQualified = this as? KtDotQualifiedExpression ?: return false
        val selector = dotQualified.selectorExpression
        // For timeout.inWholeSeconds.toInt(), the selector toInt() is a conversion. The check
        // recurses on timeout.inWholeSeconds, whose selector text inWholeSeconds matches.
        val unit = if (selector is KtCallExpression && selector.calleeExpression?.text in CONVERSIONS) {
            return dotQualified.receiverExpression.isWholeUnit()
        } else {
            // Any other call selector's text includes its parentheses, so it never matches a
            // WHOLE_UNITS name.
            selector?.text
        }
        return unit in WHOLE_UNITS
    }

    private companion object {
        val DURATION_CALLS = setOf(
            "delay",
            "withTimeout",
            "withTimeoutOrNull",
            "debounce",
            "sample",
            "timeout",
        )
        val WHOLE_UNITS = setOf("inWholeMilliseconds", "inWholeSeconds", "inWholeNanoseconds")
        val CONVERSIONS = setOf("toInt", "toLong")
        const val DESCRIPTION = "A call with a Duration overload takes the Duration directly."
    }
}
