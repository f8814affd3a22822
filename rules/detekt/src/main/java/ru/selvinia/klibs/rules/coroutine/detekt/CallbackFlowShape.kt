package ru.selvinia.klibs.rules.coroutine.detekt

import com.intellij.psi.util.PsiTreeUtil
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtTryExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * A `callbackFlow` only works when its body behaves like a listener registration:
 *
 * - it must end with `awaitClose` - otherwise the builder fails with `IllegalStateException`
 *   at run time, once the body completes and the listener gets leaked.
 * - every callback must publish with `trySend`, not with `launch { send(...) }` -
 *   a coroutine per event loses the order of the events.
 * - keep the default buffer, `Channel.UNLIMITED` or `conflate()`:
 *   `buffer(0)` / `buffer(Channel.RENDEZVOUS)` makes `trySend` fail while the
 *   collector is busy and can deadlock the producer.
 */
class CallbackFlowShape(config: Config) : Rule(
    config,
    description = DESCRIPTION
) {
    override fun visitCallExpression(expression: KtCallExpression) {
        // Calling super first keeps visiting nested calls, so a `callbackFlow` inside another one
        // is checked too.
        super.visitCallExpression(expression)
        // Calls are matched by callee name only, not resolved, so any function named
        // `callbackFlow` or `buffer` is checked.
        when (expression.calleeExpression?.text) {
            CALLBACK_FLOW -> checkCallbackFlow(expression)
            BUFFER -> checkBuffer(expression)
        }
    }

    private fun checkCallbackFlow(call: KtCallExpression) {
        // Only a trailing lambda is inspected; `callbackFlow({ ... })` is not checked at all.
        val producer = lambdaOf(call) ?: return
        if (!endsWithAwaitClose(producer)) {
            report(
                Finding(
                    Entity.from(call),
                    "End this callbackFlow block with awaitClose { unregister }: the builder " +
                        "throws IllegalStateException at run time when the block completes without it, " +
                        "and the listener leaks."
                )
            )
        }

        // Searches every nested call, so a `send` anywhere inside the launched lambda is enough to
        // report it.
        callsNamed(producer, LAUNCH)
            .filter { it.isInCallback(producer) }
            .filter { launch -> lambdaOf(launch)?.let { callsNamed(it, SEND).isNotEmpty() } == true }
            .forEach { launch ->
                report(
                    Finding(
                        Entity.from(launch),
                        "Call trySend(value) from the callback instead of launch { send(value) }: " +
                            "a coroutine per event loses their order."
                    )
                )
            }
    }

    private fun checkBuffer(call: KtCallExpression) {
        if (!call.isCallbackBridgeBuffer()) return
        if (call.valueArguments.any(::isRendezvous)) {
            report(
                Finding(
                    Entity.from(call),
                    "Keep the default buffer, Channel.UNLIMITED or conflate() instead of a rendezvous " +
                        "buffer: the producer can deadlock and trySend fails while the collector is busy."
                )
            )
        }
    }

    private fun endsWithAwaitClose(producer: KtLambdaExpression): Boolean {
        val last = producer.bodyExpression?.statements?.lastOrNull()
        // A trailing `try { ...; awaitClose {} } finally {}` also counts. An empty body has no
        // last statement and is reported.
        return last.isAwaitClose() || (last as? KtTryExpression)
            ?.tryBlock
            ?.statements
            ?.lastOrNull()
            .isAwaitClose()
    }

    /**
     * Only an unqualified call counts; `scope.awaitClose {}` is a dot-qualified expression and
     * does not match.
     */
    private fun KtExpression?.isAwaitClose(): Boolean =
        (this as? KtCallExpression)?.calleeExpression?.text == AWAIT_CLOSE

    private fun lambdaOf(call: KtCallExpression): KtLambdaExpression? =
        call.lambdaArguments.firstOrNull()?.getLambdaExpression()

    private fun callsNamed(producer: KtLambdaExpression, name: String): List<KtCallExpression> =
        producer.collectDescendantsOfType<KtCallExpression> { it.calleeExpression?.text == name }

    // A `launch {}` directly in the producer body is not reported; only launches whose
    // nearest enclosing function is another one, such as a registered callback, are.
    private fun KtCallExpression.isInCallback(producer: KtLambdaExpression): Boolean =
        PsiTreeUtil.getParentOfType(this, KtFunction::class.java, true) !=
            producer.functionLiteral

    /**
     * Compares the argument's source text, so `capacity = 0` matches, while `0 + 0` or a constant
     * holding zero does not.
     */
    private fun isRendezvous(argument: KtValueArgument): Boolean =
        argument.getArgumentExpression()?.text in RENDEZVOUS_CAPACITIES

    // Only a `buffer(...)` call chained onto a receiver chain that contains a
    // `callbackFlow {}` call, e.g. `callbackFlow {}.map {}.buffer(...)`, is checked.
    private fun KtCallExpression.isCallbackBridgeBuffer(): Boolean {
        val qualified = parent as? KtDotQualifiedExpression ?: return false
        // A `buffer(...)` that is itself a receiver, as in `buffer(0).map {}`, is not checked.
        if (qualified.selectorExpression != this) return false
        // Walks the receivers leftwards: for `callbackFlow {}.map {}.buffer(0)` it checks `map {}`
        // and then `callbackFlow {}`, and stops at the first receiver that is not dot-qualified.
        return generateSequence(qualified.receiverExpression) {
            (it as? KtDotQualifiedExpression)?.receiverExpression
        }.any { receiver ->
            val producer = when (receiver) {
                is KtCallExpression -> receiver
                is KtDotQualifiedExpression -> receiver.selectorExpression as? KtCallExpression
                else -> null
            }
            producer?.calleeExpression?.text == CALLBACK_FLOW
        }
    }

    private companion object {
        const val CALLBACK_FLOW = "callbackFlow"
        const val AWAIT_CLOSE = "awaitClose"
        const val LAUNCH = "launch"
        const val SEND = "send"
        const val BUFFER = "buffer"

        @JvmField
        val RENDEZVOUS_CAPACITIES = setOf("0", "RENDEZVOUS", "Channel.RENDEZVOUS")
        const val DESCRIPTION = "A callbackFlow ends with awaitClose, sends with trySend and has a buffer."
    }
}
