package ru.selvinia.klibs.rules.detekt.util

import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.singleFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.analysis.api.symbols.receiverType
import org.jetbrains.kotlin.analysis.api.types.KaFunctionType
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList

/** The name the lambda eventually binds to - the callee of the enclosing call. */
internal fun KtLambdaExpression.findCallName(): String? =
    (parent as? KtValueArgument)
        ?.let { it.parent as? KtCallExpression ?: (it.parent as? KtValueArgumentList)?.parent as? KtCallExpression }
        ?.calleeExpression
        ?.text

/** True when the lambda's function type is marked `suspend` - a suspending call lambda. */
internal fun KtLambdaExpression.isSuspend(): Boolean = analyze(this) {
    (this@isSuspend.expressionType as? KaFunctionType)?.isSuspend == true
}

/**
 * Tries to find fitting reference and add "<Type>" to the [reference]
 */
internal fun KtLambdaExpression.findFittingReference(reference: String, call: KtCallExpression?): String? {
    val lambda = this
    return analyze(lambda) {
        val type = lambda.expectedType
        if (type is KaFunctionType) {
            // A different parameter count, the implicit it included, means the reference cannot
            // stand in for this lambda.
            if (type.parameterTypes.size != lambda.functionLiteral.symbol.valueParameters.size) return null
            // Without a receiver the plain reference fits unchanged.
            val receiver = type.receiverType ?: return reference
            // Qualified calls like `x.foo { }` are not resolved, so the receiver check below then
            // gives null.
            val resolvedCall = call
                ?.takeIf { it.parent !is KtDotQualifiedExpression }
                ?.resolveToCall()
                ?.singleFunctionCallOrNull()
            val expectedReceiver =
                resolvedCall?.symbol?.receiverType ?: return null

            // The prefix is added only when the lambda's receiver is a subtype of the callee's
            // receiver type.
            if (receiver.isSubtypeOf(expectedReceiver)) "<Type>$reference" else null
        } else if (type == null && lambda.parent is KtValueArgument) {
            // A lambda argument with no known expected type is not rewritten.
            null
        } else {
            // A non-function expected type keeps the plain reference.
            reference
        }
    }
}
