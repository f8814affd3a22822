package ru.selvinia.klibs.rules.detekt.util

import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtIfExpression
import org.jetbrains.kotlin.psi.KtThrowExpression

/**
 * Detects a `then` branch shaped like `if (cond) { throw ... }`.
 */
internal fun KtIfExpression.hasThrowBranch(): Boolean {
    val then = this.then
    // A block counts only with exactly one statement; an unbraced branch is checked as is, a
    // missing one gives false.
    val statement = (then as? KtBlockExpression)?.statements?.singleOrNull() ?: then
    return statement is KtThrowExpression
}
