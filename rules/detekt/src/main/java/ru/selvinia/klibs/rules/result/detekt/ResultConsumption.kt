package ru.selvinia.klibs.rules.result.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.types.symbol
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * Reports a [Result] that is produced and discarded without being consumed.
 *
 * Only call and qualified statements directly inside a block are inspected. Detection is type-based:
 * the rule resolves, through Kotlin's Analysis API, the type of the statement and, for a qualified
 * statement, of its receiver, and fires when either is [Result]. A statement whose terminal call is one of
 * [CONSUMING_CALLS] is exempt, as is one whose value is used.
 */
class ResultConsumption(config: Config) :
    Rule(
        config
        , DESCRIPTION
    ),
    RequiresAnalysisApi {
    /**
     * Callers pass only call or qualified expressions (see visitKtFile), so the cast in the else
     * branch holds.
     */
    private fun terminalCallName(statement: KtExpression): String? =
        when (statement) {
            is KtCallExpression -> statement
            else -> (statement as KtQualifiedExpression).selectorExpression as? KtCallExpression
        }?.calleeExpression?.text

    private fun check(statement: KtExpression) {
        // The exemption goes by name alone and is checked before any analysis.
        if (terminalCallName(statement) in CONSUMING_CALLS) return
        // A statement whose value is used, such as a lambda's last line, hands the Result on
        // instead of discarding it.
        val usedAsExpression = analyze(statement) { statement.isUsedAsExpression }
        if (usedAsExpression) return
        // For a qualified statement the receiver's type counts as well as the call's: in runCatching {
        // x }.let { } the receiver is the Result, in repository.save() the call returns it.
        val resultExpression = (statement as? KtQualifiedExpression)?.receiverExpression ?: statement
        val isResult = analyze(resultExpression) {
            // A set, so a statement that is its own result expression is resolved once.
            setOf(resultExpression, statement).any { expression ->
                expression.expressionType?.symbol?.classId?.asFqNameString() == RESULT_TYPE
            }
        }
        if (!isResult) return
        report(
            Finding(
                Entity.from(statement),
                "Consume this Result: handle its success and failure instead of discarding it."
            )
        )
    }

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        // Only direct children of a block count as statements; nested expressions are judged
        // through their enclosing statement.
        file
            .collectDescendantsOfType<KtExpression>()
            .filter { it.parent is KtBlockExpression }
            .filter { it is KtCallExpression || it is KtQualifiedExpression }
            .forEach(::check)
    }

    private companion object {
        const val RESULT_TYPE = "kotlin.Result"

        @JvmField
        val CONSUMING_CALLS = setOf(
            "exceptionOrNull",
            "fold",
            "getOrElse",
            "getOrNull",
            "getOrThrow",
            "isFailure",
            "isSuccess",
            "onFailure",
            "onSuccess"
        )
        const val DESCRIPTION = "A Result is consumed, never discarded."
    }
}
