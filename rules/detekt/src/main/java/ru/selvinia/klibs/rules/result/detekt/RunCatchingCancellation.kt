package ru.selvinia.klibs.rules.result.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.api.config
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtIfExpression
import org.jetbrains.kotlin.psi.KtIsExpression
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.psiUtil.parents
import ru.selvinia.klibs.rules.detekt.util.findCallName
import ru.selvinia.klibs.rules.detekt.util.hasThrowBranch

/**
 * Detects a `runCatching` block in coroutine code that is not followed by a
 * `propagateCancellationException()` call.
 *
 * `runCatching` catches every `Throwable`, including `CancellationException`. An error
 * handler has to rethrow the cancellation, otherwise the coroutine keeps running after
 * it was cancelled.
 *
 * ```kotlin
 * // Source
 * suspend fun save() = runCatching {
 *     storage.put(key, value)
 * }
 *
 * // Compliant
 * suspend fun save() = runCatching {
 *     storage.put(key, value)
 * }.propagateCancellationException()
 * ```
 *
 * Configuration:
 * - `inlineCancellationCheck`: also accept the inline
 *   `.onFailure { error -> if (error is CancellationException) throw error }`. Default is `true`.
 */
public class RunCatchingCancellation(config: Config) :
    Rule(config, DESCRIPTION) {

    private val inlineCancellationCheck: Boolean by config(true)

    /**
     * @return `true` when the call is located under a `suspend` function or a coroutine lambda.
     */
    private fun isInCoroutine(call: KtCallExpression): Boolean {
        // The nearest enclosing named function or class ends the walk. Lambdas passed to other
        // calls are passed through, so `map { runCatching { } }` inside `launch { }` still counts
        // as coroutine code.
        for (parent in call.parents) {
            when (parent) {
                is KtLambdaExpression -> if (parent.findCallName() in COROUTINE_CALLS) return true
                is KtNamedFunction -> return parent.hasModifier(KtTokens.SUSPEND_KEYWORD)
                is KtClassOrObject -> return false
            }
        }
        // Code outside any function or class, such as a top-level property initializer, is not
        // treated as coroutine code.
        return false
    }

    /**
     * Accepts the inline propagation inside the `onFailure` lambda:
     * `onFailure { error -> if (error is CancellationException) throw error }`.
     */
    private fun isInlinePropagation(onFailure: KtCallExpression): Boolean {
        // Only the exact shape is accepted: one lambda argument whose body is a single `if`
        // statement. An extra statement, such as logging before the check, makes this return
        // false.
        val ifExpression = onFailure.lambdaArguments.singleOrNull()
            ?.getLambdaExpression()
            ?.bodyExpression
            ?.statements
            ?.singleOrNull()
            as? KtIfExpression
            ?: return false
        // The type is compared by its simple name, so both `CancellationException` and
        // `kotlinx.coroutines.CancellationException` match. A negated `!is` check is rejected.
        val condition = ifExpression.condition as? KtIsExpression ?: return false
        return !condition.isNegated &&
                condition.typeReference?.text?.substringAfterLast('.') == CANCELLATION_EXCEPTION &&
                ifExpression.hasThrowBranch()
    }

    /**
     * @return `true` when the result of the `runCatching` block is followed by
     * `.propagateCancellationException()`, or, with [inlineCancellationCheck], by
     * `.onFailure { error -> if (error is CancellationException) throw error }`.
     */
    private fun isFollowedByPropagation(call: KtCallExpression): Boolean {
        // When the call is the selector of `a.runCatching { }`, the whole qualified expression
        // becomes the chain element. The next call is then looked up after `a.runCatching { }`
        // rather than after the bare call.
        val chainElement = call.parent
            ?.let { it as? KtQualifiedExpression }
            ?.takeIf { it.selectorExpression == call }
            ?: call
        // Only the call directly after the chain element is checked. `runCatching { }.map {
        // }.propagateCancellationException()` is still reported.
        val selector = chainElement.parent
            ?.let { it as? KtQualifiedExpression }
            ?.takeIf { it.receiverExpression == chainElement }
            ?.selectorExpression as? KtCallExpression
            ?: return false

        return when (selector.calleeExpression?.text) {
            PROPAGATE -> true
            ON_FAILURE -> inlineCancellationCheck && isInlinePropagation(selector)
            else -> false
        }
    }

    override fun visitCallExpression(expression: KtCallExpression) {
        // Keeps the default traversal, so calls nested inside this one are visited as well.
        super.visitCallExpression(expression)

        // The callee is matched as text, so any function named `runCatching`, including the
        // receiver form `a.runCatching { }`, is checked.
        if (expression.calleeExpression?.text != RUN_CATCHING) return
        if (!isInCoroutine(expression)) return
        if (isFollowedByPropagation(expression)) return

        val message = if (inlineCancellationCheck) {
            "runCatching in coroutine code catches CancellationException: call .propagateCancellationException() " +
                "right after it, or without mikro .onFailure { error -> if (error is CancellationException) throw error }."
        } else {
            "runCatching in coroutine code catches CancellationException: call .propagateCancellationException() " +
                "right after it; mikro-core is in the version catalog, so add its alias to this unit."
        }
        report(Finding(Entity.from(expression), message))
    }

    private companion object {
        const val RUN_CATCHING: String = "runCatching"
        const val PROPAGATE: String = "propagateCancellationException"
        const val ON_FAILURE: String = "onFailure"
        const val CANCELLATION_EXCEPTION: String = "CancellationException"

        /**
         * The coroutine builders in the context of which a cancellation must be propagated.
         * The lambda is checked for belonging to a call: [KtLambdaExpression.findCallName].
         */
        @JvmField
        val COROUTINE_CALLS: Set<String> = setOf(
            "launch",
            "async",
            "withContext",
            "coroutineScope",
            "supervisorScope",
            "flow",
            "collect",
            "collectLatest",
            "runTest",
        )

        const val DESCRIPTION: String =
            "runCatching in coroutine code is followed by .propagateCancellationException()."
    }
}
