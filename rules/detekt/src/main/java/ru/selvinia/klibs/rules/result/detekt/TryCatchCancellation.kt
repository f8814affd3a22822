package ru.selvinia.klibs.rules.result.detekt

import dev.detekt.api.Config
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import dev.detekt.rules.coroutines.SuspendFunSwallowedCancellation
import org.jetbrains.kotlin.psi.KtCatchClause
import org.jetbrains.kotlin.psi.KtFile

/**
 * Detects a `catch` in a `suspend` function that can catch `CancellationException`
 * without rethrowing it first.
 *
 * A catch in suspend code is the approach used to recover from a failure, but it can also intercept cancellation
 * of the coroutine that calls this code.
 *
 * ```kotlin
 * // Source
 * suspend fun save() {
 *     try {
 *         storage.put(key, value)
 *     } catch (error: Throwable) {
 *         logger.e(error)
 *     }
 * }
 *
 * // Compliant
 * suspend fun save() {
 *     try {
 *         storage.put(key, value)
 *     } catch (error: Throwable) {
 *         if (error is CancellationException) throw error
 *         logger.e(error)
 *         throw SaveException()
 *     }
 * }
 * ```
 */
public class TryCatchCancellation(config: Config) :
    Rule(config, DESCRIPTION),
    RequiresAnalysisApi {

    /**
     * Finds the swallowed cancellations; its findings are reported again with this rule's message.
     */
    private val swallowedCancellation = SuspendFunSwallowedCancellation(Config.empty)

    /**
     * Reports only the findings on catch clauses.
     */
    override fun visit(root: KtFile) {
        // The detection is done by detekt's own rule with an empty config. Only its findings on
        // catch clauses are kept, and each is reported again on the same entity with this rule's
        // message.
        swallowedCancellation.visitFile(root, languageVersionSettings)
            .filter { finding -> finding.entity.ktElement is KtCatchClause }
            .forEach { finding -> report(Finding(finding.entity, MESSAGE)) }
    }

    private companion object {
        const val MESSAGE: String =
            "Rethrow CancellationException before handling the failure: " +
                "this catch in suspend code also catches the cancellation and breaks structured concurrency; " +
                "catch the exception you expect instead."

        const val DESCRIPTION: String =
            "A catch in suspend code rethrows CancellationException before anything else."
    }
}
