package ru.selvinia.klibs.rules.coroutine.detekt

import com.intellij.psi.PsiElement
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.types.symbol
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import org.jetbrains.kotlin.psi.psiUtil.parentsWithSelf

/**
 * A [StateFlow] is never read with `first()` inside `withTimeout` / `withTimeoutOrNull`:
 * `first()` on a `StateFlow` returns the current value without suspending, so it completes
 * immediately and the timeout is pointless — `.value` states exactly what is wanted.
 *
 * Type information comes from the Kotlin Analysis API: `first()` is flagged only on a receiver
 * resolved to a `kotlinx.coroutines.flow.(Mutable)StateFlow`.
 */
class StateFlowTimeout(config: Config) :
    Rule(
        config,
        DESCRIPTION,
    ),
    RequiresAnalysisApi {

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)
        // Matched by callee text alone, so any function named withTimeout or withTimeoutOrNull
        // counts, with or without a package qualifier.
        if (!expression.isTimeoutCall()) return

        // Every call at any depth inside the timeout call is checked, including calls in its
        // lambda and arguments, unless a nested timeout call holds it and reports it instead.
        expression.collectDescendantsOfType<KtCallExpression>()
            .filter { call -> call.parentsWithSelf.first { it.isTimeoutCall() } == expression }
            .filter(::isStateFlowFirst)
            .forEach { call ->
                report(
                    Finding(
                        Entity.from(call),
                        "Read StateFlow with .value, not first() inside a timeout: " +
                            "the current value cannot wait, so the timeout never fires.",
                    ),
                )
            }
    }

    private fun PsiElement.isTimeoutCall(): Boolean =
        this is KtCallExpression && calleeExpression?.text in TIMEOUT_CALLS

    private fun isStateFlowFirst(call: KtCallExpression): Boolean {
        if (call.calleeExpression?.text != FIRST) return false
        // Only plain first() is flagged. first { predicate } can suspend until a matching value
        // arrives, so a timeout around it can fire.
        if (call.valueArguments.isNotEmpty() || call.lambdaArguments.isNotEmpty()) return false
        val qualified = call.parent as? KtQualifiedExpression ?: return false
        // Needs an explicit receiver such as state.first() or state?.first(). A bare first() has
        // nothing here to resolve.
        if (qualified.selectorExpression != call) return false
        val receiver = qualified.receiverExpression
        return analyze(receiver) {
            // Exact class match: only the two listed types are flagged, not other types that
            // implement StateFlow.
            receiver.expressionType?.symbol?.classId?.asFqNameString() in STATE_FLOW_TYPES
        }
    }

    private companion object {
        const val FIRST = "first"

        @JvmField
        val TIMEOUT_CALLS = setOf("withTimeout", "withTimeoutOrNull")

        @JvmField
        val STATE_FLOW_TYPES = setOf(
            "kotlinx.coroutines.flow.MutableStateFlow",
            "kotlinx.coroutines.flow.StateFlow",
        )

        const val DESCRIPTION: String = "A StateFlow is never read with first() inside a timeout."
    }
}
