/*
 * Finds the constructor call a property owns: its initializer, or the sole statement of a
 * kotlin.lazy delegate lambda, checked by resolving calls with the Analysis API.
 */
package ru.selvinia.klibs.rules.detekt.util

import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.singleFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.analysis.api.symbols.KaConstructorSymbol
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtProperty

private fun KtExpression.asCall(): KtCallExpression? = when (this) {
    is KtCallExpression -> this
    is KtDotQualifiedExpression -> selectorExpression as? KtCallExpression
    else -> null
}

/**
 * Calls that do not resolve to a single function call give false.
 */
private fun KtCallExpression.isConstructor(): Boolean = analyze(this) {
    this@isConstructor.resolveToCall()?.singleFunctionCallOrNull()?.symbol is KaConstructorSymbol
}

/** The constructor call owned by property - an initializer (`= Impl()`) or a `lazy { Impl() }` delegate. */
internal fun KtProperty.ownedConstructionOrNull(): KtCallExpression? {
    // An initializer such as Impl() or pkg.Impl() wins at once; a factory call like create() falls
    // through to the delegate check.
    initializer?.asCall()?.takeIf { it.isConstructor() }?.let { return it }

    val delegateCall = delegateExpression?.asCall() ?: return null
    val isLazy = analyze(delegateCall) {
        delegateCall.resolveToCall()?.singleFunctionCallOrNull()?.symbol
            ?.callableId?.asSingleFqName()?.asString() == "kotlin.lazy"
    }
    if (!isLazy) return null
    // Only a trailing lambda whose body is exactly one call counts, so lazy { log(); Impl() }
    // returns null.
    val body = delegateCall.lambdaArguments.singleOrNull()?.getLambdaExpression()?.bodyExpression
    val constructed = body?.statements?.singleOrNull()?.asCall()
    return constructed?.takeIf { it.isConstructor() }
}
