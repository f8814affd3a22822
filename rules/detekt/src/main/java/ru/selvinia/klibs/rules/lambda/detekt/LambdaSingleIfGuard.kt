package ru.selvinia.klibs.rules.lambda.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtIfExpression
import org.jetbrains.kotlin.psi.KtLambdaExpression
import ru.selvinia.klibs.rules.detekt.util.findCallName

/**
 * A lambda whose whole body is one if around several statements is a guard.
 *
 * The condition is inverted into a guard with an early return: `if (!condition) return@label`.
 *
 * Exemptions: an if with an else branch, and an if around a single statement.
 */
class LambdaSingleIfGuard(config: Config) : Rule(config, DESCRIPTION) {
    override fun visitLambdaExpression(lambdaExpression: KtLambdaExpression) {
        super.visitLambdaExpression(lambdaExpression)
        // `singleOrNull` gives null for an empty body or several statements, so only a body of
        // exactly one if goes on.
        val statement = lambdaExpression.bodyExpression?.statements?.singleOrNull() as? KtIfExpression ?: return
        if (statement.`else` != null) return
        // A block counts its statements; an unbraced branch counts as one, which is below the
        // minimum.
        val statementCount = (statement.then as? KtBlockExpression)?.statements?.size ?: 1
        if (statementCount < MIN_GUARDED_STATEMENTS) return

        // The label comes from the enclosing call, so `forEach { }` gives `return@forEach`; with
        // no call name the message shows a bare `return`.
        val label = lambdaExpression.findCallName()?.let { "@$it" }.orEmpty()
        report(
            Finding(
                Entity.from(statement),
                "Invert the condition into a guard, 'if (!condition) return$label', and put the body after it: " +
                    "a lambda whose whole body is one if is a guard.",
            ),
        )
    }

    private companion object {
        const val DESCRIPTION = "A lambda whose whole body is one if around several statements is a guard."
        const val MIN_GUARDED_STATEMENTS = 2
    }
}
