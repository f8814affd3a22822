/*
 * Reports calls to System.currentTimeMillis() and System.nanoTime(). The receiver's text must be
 * exactly System or java.lang.System. The finding's message depends on the call: nanoTime is
 * pointed to TimeSource.Monotonic, and currentTimeMillis to Clock.System.now().
 */
package ru.selvinia.klibs.rules.time.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression

/**
 * Time is read from kotlin.time Clock and TimeSource, never from System time calls.
 *
 * Compliant:
 * ```
 * measureTimedValue { work() }
 * ```
 *
 * Report:
 * ```
 * System.currentTimeMillis()
 *
 * System.nanoTime()
 * ```
 */
class SystemTimeCall(config: Config) : Rule(config, DESCRIPTION) {

    override fun visitDotQualifiedExpression(expression: KtDotQualifiedExpression) {
        super.visitDotQualifiedExpression(expression)

        val receiver = expression.receiverExpression.text
        if (receiver != SYSTEM && receiver != QUALIFIED_SYSTEM) return

        // Property access such as System.out has no call as its selector, so it is skipped here.
        val call = expression.selectorExpression as? KtCallExpression ?: return
        val name = call.calleeExpression?.text ?: return
        if (name !in TIME_CALLS) return

        // nanoTime measures elapsed time rather than wall-clock time, so it gets its own advice.
        val message = if (name == NANO_TIME_CALL) {
            "Replace System.nanoTime() with TimeSource.Monotonic from kotlin.time to " +
                "measure an elapsed time."
        } else {
            "Replace System.$name() with Clock.System.now() from kotlin.time, injected " +
                "as a Clock where the code must be testable."
        }

        // The finding covers the whole qualified expression, receiver included.
        report(Finding(Entity.from(expression), message))
    }

    private companion object {
        const val SYSTEM = "System"
        const val QUALIFIED_SYSTEM = "java.lang.System"
        const val NANO_TIME_CALL = "nanoTime"
        val TIME_CALLS = setOf("currentTimeMillis", NANO_TIME_CALL)
        const val DESCRIPTION =
            "Time is read from kotlin.time Clock and TimeSource, never from System time calls."
    }
}
