package ru.selvinia.klibs.rules.detekt.lambda

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtSimpleNameExpression
import org.jetbrains.kotlin.psi.KtValueArgumentName
import org.jetbrains.kotlin.psi.psiUtil.parents

/**
 * Lambda parameters are named explicitly; the implicit `it` is not used.
 *
 * `it` is only a shorthand for a single parameter of a *lambda*. An anonymous function
 * `fun(x) { ... }` and a function reference `::f` are not lambdas and do not have it.
 *
 *
 *   items.forEach { it }        // bad: implicit it
 *   items.forEach { el -> el }  // good
 *   { 1 }.apply { it }          // bad: apply lambda
 *   object : Group() { x.it }   // good: member access
 */
class ImplicitItParameter(config: Config) :
    Rule(config, DESCRIPTION) {

    override fun visitSimpleNameExpression(expression: KtSimpleNameExpression) {
        super.visitSimpleNameExpression(expression)
        // Only plain name references count, so operator references are never checked.
        if (expression !is KtNameReferenceExpression) return
        if (!isImplicitIt(expression)) return
        report(Finding(Entity.from(expression), MESSAGE))
    }

    private fun isImplicitIt(expression: KtNameReferenceExpression): Boolean {
        if (expression.getReferencedName() != IMPLICIT_NAME) return false
        // In `f(it = 1)` the `it` is an argument label, not a use of the lambda parameter.
        if (expression.parent is KtValueArgumentName) return false
        // Only the selector side is skipped. In `it.size` the `it` is the receiver, so it is still
        // reported.
        if (isMemberAccess(expression)) return false
        return isInsideImplicitLambda(expression)
    }

    private fun isMemberAccess(expression: KtNameReferenceExpression): Boolean {
        val parent = expression.parent as? KtQualifiedExpression ?: return false
        return parent.selectorExpression == expression
    }

    private fun isInsideImplicitLambda(expression: KtNameReferenceExpression): Boolean {
        // Any enclosing literal without a parameter list counts, including `{ 1 }`. So `{ { a ->
        // it } }` is still reported through the outer lambda. Only the name is checked, not what
        // it resolves to.
        return expression.parents.any { it is KtFunctionLiteral && !it.hasParameterSpecification() }
    }

    private companion object {
        const val IMPLICIT_NAME = "it"
        const val DESCRIPTION = "Lambda parameters are named explicitly; the implicit `it` is not used."
        const val MESSAGE = "Name the lambda parameter instead of using the implicit `it`."
    }
}
