package ru.selvinia.klibs.rules.result.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtThrowExpression
import org.jetbrains.kotlin.psi.psiUtil.parents
import ru.selvinia.klibs.rules.detekt.util.findCallName

/**
 * Detects a `throw` inside the body of `runCatching`, `mapCatching` or `recoverCatching`.
 *
 * The block result turns into `kotlin.Result` and the failure is caught, so a thrown exception lands in `Result`.
 * Return a value instead, and turn the failure into a domain error with `fold` right after.
 *
 * ```kotlin
 * // Source
 * val config = runCatching {
 *     if (raw.isEmpty()) throw IllegalArgumentException("Config is empty")
 *     Json.decodeFromString(raw)
 * }
 *
 * // Compliant
 * val config = runCatching {
 *     Json.decodeFromString<Config>(raw)
 * }.fold(
 *     onSuccess = { it },
 *     onFailure = { error -> fallback }
 * )
 * ```
 */
public class ThrowInsideRunCatching(config: Config) :
    Rule(config, DESCRIPTION) {
    /**
     * Walks the `throw` ancestor chain up to the nearest function or class and looks for
     * an enclosing lambda passed to one of the `Result` builders.
     *
     * @return The name of the `Result` builder: `runCatching`, `mapCatching` or `recoverCatching`,
     * or `null` when there is none.
     */
    private fun findCatchingCall(expression: KtThrowExpression): String? {
        // The walk stops at the nearest named function or class, so a `throw` in a local function
        // or object declared inside the block is not reported. The innermost lambda with a builder
        // name wins, and lambdas of other calls in between, such as `let`, are skipped.
        return expression.parents
            .takeWhile { parent -> parent !is KtNamedFunction && parent !is KtClassOrObject }
            .filterIsInstance<KtLambdaExpression>()
            .mapNotNull(KtLambdaExpression::findCallName)
            .firstOrNull { name -> name in CATCHING_NAMES }
    }

    override fun visitThrowExpression(expression: KtThrowExpression) {
        super.visitThrowExpression(expression)
        val callName = findCatchingCall(expression) ?: return
        // The message names the builder that was found, for example "Do not throw inside
        // mapCatching".
        val message = "Do not throw inside $callName: " +
            "return the value, and turn the failure into a domain error with fold after it."

        report(Finding(Entity.from(expression), message))
    }

    private companion object {
        /**
         * The `Result` builders inside which a thrown exception is caught.
         * The lambda is checked for belonging to a call by its name: [KtLambdaExpression.findCallName].
         */
        @JvmField
        val CATCHING_NAMES: Set<String> = setOf("runCatching", "mapCatching", "recoverCatching")

        const val DESCRIPTION: String =
            "Nothing is thrown inside runCatching, mapCatching or recoverCatching."
    }
}
