/*
 * Reports each direct use of Thread in non-test Kotlin files by comparing source text only, with
 * no type resolution, so anything written as Thread matches. Both visitors send their matches
 * through reportThread, which applies the test-source check.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtElement
import ru.selvinia.klibs.rules.detekt.util.isTestSource

/**
 * Application code does not use `Thread` directly: launch a coroutine instead.
 * Flags `Thread(...)` calls and any member access on `Thread` / `java.lang.Thread`.
 *
 * Test sources are not flagged.
 */
class ThreadPrimitive(config: Config) : Rule(
    config,
    DESCRIPTION,
) {

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)
        // This matches Thread { } and java.lang.Thread(r) alike, since the callee text is the bare
        // name in both.
        if (expression.calleeExpression?.text != THREAD) return
        reportThread(expression)
    }

    override fun visitDotQualifiedExpression(expression: KtDotQualifiedExpression) {
        super.visitDotQualifiedExpression(expression)
        // Thread.sleep(1) and java.lang.Thread.currentThread() match here. In Thread(r).start()
        // the receiver text is Thread(r), which the call visitor reports instead.
        if (expression.receiverExpression.text !in THREAD_RECEIVERS) return
        reportThread(expression)
    }

    private fun reportThread(element: KtElement) {
        // The check runs for each finding, so nothing in a test file is reported.
        if (element.containingKtFile.isTestSource()) return
        report(
            Finding(
                entity = Entity.from(element),
                message = "Launch a coroutine instead of using Thread: application code runs work in coroutines.",
            ),
        )
    }

    private companion object {
        const val THREAD = "Thread"

        @JvmField
        val THREAD_RECEIVERS = setOf(THREAD, "java.lang.$THREAD")

        const val DESCRIPTION: String = "Application code does not use Thread."
    }
}
