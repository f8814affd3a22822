/*
 * Flags assignments inside the lambdas passed to calls named update, getAndUpdate or updateAndGet
 * when the target's root name is not declared inside that lambda. For each matching call,
 * visitCallExpression takes every lambda argument. It gathers the names declared inside the lambda
 * and the writes made in it, then reports each write whose name is outside that set. Matching
 * works purely on PSI text and names, with no type resolution.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtArrayAccessExpression
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDestructuringDeclarationEntry
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtThisExpression
import org.jetbrains.kotlin.psi.KtUnaryExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * Catches update/getAndUpdate/updateAndGet lambdas that assign anything declared outside themselves.
 *
 * Such a lambda may run more than once, so any assignment escaping it may be applied twice.
 *
 * ```
 * // BAD: assigns to outer state
 * state.update { counter++; it + 1 }
 *
 * // GOOD: keeps the lambda pure, assigns only the lambda's own parameter or a local
 * health.getAndUpdate { max(0, it - damage) }
 * ```
 */
class ImpureUpdateLambda(config: Config) : Rule(
    config,
    DESCRIPTION
) {

    override fun visitCallExpression(expression: KtCallExpression) {
        // The super call comes first so that nested calls, including an update inside another
        // update's lambda, are still visited.
        super.visitCallExpression(expression)
        // For `state.update { }` the call expression is `update { }`, so only the bare callee text
        // is compared and the receiver is ignored.
        val name = expression.calleeExpression?.text
        if (name !in UPDATE_NAMES) return
        lambdasOf(expression).forEach { lambda ->
            val declared = declaredNames(lambda)
            // A null name means the target had no resolvable root (for example a call result), and
            // such writes are never reported.
            assignedNames(lambda)
                .filter { it.name != null && it.name !in declared }
                .forEach { assignment ->
                    report(
                        Finding(
                            Entity.from(assignment.expression),
                            "The $name lambda assigns '${assignment.name}', declared outside it: the lambda may run " +
                                "twice, so keep it pure and use getAndUpdate with a pure transition instead."
                        )
                    )
                }
        }
    }

    /**
     * This covers `=` and compound operators such as `+=` through ALL_ASSIGNMENTS, plus both
     * prefix and postfix `++` and `--`.
     */
    private fun assignedNames(lambda: KtLambdaExpression): List<Assignment> {
        val assignments = lambda
            .collectDescendantsOfType<KtBinaryExpression> { it.operationToken in KtTokens.ALL_ASSIGNMENTS }
            .map { Assignment(expression = it, name = assignedName(it.left)) }
        val increments = lambda
            .collectDescendantsOfType<KtUnaryExpression> {
                it.operationToken == KtTokens.PLUSPLUS || it.operationToken == KtTokens.MINUSMINUS
            }
            .map { Assignment(expression = it, name = assignedName(it.baseExpression)) }
        return assignments + increments
    }

    /** Resolves the root variable name an assignment target writes to, skipping `this.` qualifiers. */
    private fun assignedName(target: KtExpression?): String? = when (target) {
        is KtNameReferenceExpression -> target.getReferencedName()
        is KtArrayAccessExpression -> assignedName(target.arrayExpression)
        is KtQualifiedExpression -> {
            // For `a.b.c = 1` the name goes through the receivers to "a". For `this.items[0] = x`
            // it drops `this` and reaches "items".
            val receiver = target.receiverExpression
            when (receiver) {
                is KtThisExpression -> assignedName(target.selectorExpression)
                else -> assignedName(receiver)
            }
        }
        else -> null
    }

    /**
     * The match is by name only. A parameter, property or destructuring entry declared inside
     * makes every same-named write count as local.
     */
    private fun declaredNames(lambda: KtLambdaExpression): Set<String?> = (
        lambda.collectDescendantsOfType<KtParameter>() +
            lambda.collectDescendantsOfType<KtProperty>() +
            lambda.collectDescendantsOfType<KtDestructuringDeclarationEntry>()
        )
        .map(KtNamedDeclaration::getName)
        .toSet()

    /**
     * valueArguments includes trailing lambdas as well as lambdas passed in parentheses.
     */
    private fun lambdasOf(call: KtCallExpression): List<KtLambdaExpression> = call.valueArguments
        .mapNotNull { it.getArgumentExpression() as? KtLambdaExpression }

    /**
     * The expression fixes where the finding is reported, and the name is the one checked against
     * declarations.
     */
    private class Assignment(val expression: KtExpression, val name: String?)

    private companion object {
        const val DESCRIPTION =
            "The lambda of update, getAndUpdate and updateAndGet assigns nothing outside itself."

        @JvmField
        val UPDATE_NAMES = setOf("update", "getAndUpdate", "updateAndGet")
    }
}
