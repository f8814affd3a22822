package ru.selvinia.klibs.rules.lambda.detekt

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
 * The lambda's parameter has a name that reads: `{ user -> user.name }`, `flow { user -> }`.
 *
 * Exemptions: a named argument `it = ...`, a member selector such as `value.it`, and an `it`
 * that is not inside a lambda without declared parameters.
 */
class ImplicitItParameter(config: Config) : Rule(config, DESCRIPTION) {
    /**
     * Only the selector side counts as member access: `value.it` is exempt, but `it.name` is still
     * reported because there `it` is the receiver.
     */
    private fun isMemberAccess(expression: KtNameReferenceExpression): Boolean {
        val qualified = expression.parent as? KtQualifiedExpression ?: return false
        return qualified.selectorExpression == expression
    }

    private fun isInsideImplicitLambda(expression: KtNameReferenceExpression): Boolean {
        // Every ancestor is checked, not just the nearest lambda, so an `it` inside `{ x -> it }`
        // nested in an implicit lambda is still reported.
        return expression.parents.any { it is KtFunctionLiteral && !it.hasParameterSpecification() }
    }

    private fun isImplicitIt(expression: KtNameReferenceExpression): Boolean {
        // The name comparison runs first so the ancestor walk only happens for `it`.
        return expression.getReferencedName() == IMPLICIT_NAME &&
            expression.parent !is KtValueArgumentName &&
            !isMemberAccess(expression) &&
            isInsideImplicitLambda(expression)
    }

    override fun visitSimpleNameExpression(expression: KtSimpleNameExpression) {
        super.visitSimpleNameExpression(expression)
        // Only name references can be an implicit `it`; other simple name expressions are skipped.
        if (expression !is KtNameReferenceExpression) return
        if (!isImplicitIt(expression)) return

        report(
            Finding(
                Entity.from(expression),
                MESSAGE,
            ),
        )
    }

    private companion object {
        const val IMPLICIT_NAME = "it"
        const val DESCRIPTION = "Lambda parameters are named explicitly; the implicit `it` is not used."
        const val MESSAGE = "Name the lambda parameter instead of using the implicit `it`."
    }
}
