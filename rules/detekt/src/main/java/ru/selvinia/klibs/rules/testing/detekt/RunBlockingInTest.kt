package ru.selvinia.klibs.rules.testing.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import ru.selvinia.klibs.rules.detekt.util.isTestSource

/**
 * A coroutine test in a test source must use `runTest` from
 * `kotlinx.coroutines.test`. `runBlocking` waits out every delay in real time
 * and lets coroutines it spawns outlive the test.
 *
 * ```kotlin
 * @Test
 * fun load() = runTest { repository.load() }
 * ```
 *
 */
class RunBlockingInTest(config: Config) : Rule(config = config, description = DESCRIPTION) {

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)
        // Matches on the callee's text alone, so a qualified call such as
        // `kotlinx.coroutines.runBlocking { }` is caught, and so is any other function named
        // `runBlocking`.
        if (expression.calleeExpression?.text != RUN_BLOCKING) return
        // Outside test sources `runBlocking` is never reported.
        if (!expression.containingKtFile.isTestSource()) return

        report(
            Finding(
                Entity.from(expression),
                "Replace $RUN_BLOCKING with runTest from kotlinx.coroutines.test: it skips " +
                    "delays and reports coroutines that leak from the test.",
            ),
        )
    }

    private companion object {
        const val RUN_BLOCKING = "runBlocking"
        const val DESCRIPTION = "Coroutine tests use runTest, never runBlocking."
    }
}
