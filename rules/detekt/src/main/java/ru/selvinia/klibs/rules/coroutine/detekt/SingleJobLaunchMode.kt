/*
 * Reports a launch call on a scope property built by asSingleJobScope when no SingleJobMode is
 * passed. visitCallExpression keeps only name.launch(...) calls. findMessage then produces a
 * message only when isSingleJobScope holds and hasMode finds no argument that could be the mode.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import ru.selvinia.klibs.rules.detekt.util.findEnclosingProperty

@Suppress("TooManyFunctions")
class SingleJobLaunchMode(config: Config) : Rule(
    config = config,
    description = DESCRIPTION
) {

    private fun KtCallExpression.isSingleJobScope(name: String): Boolean {
        // The initializer must be a dot-qualified chain ending in the call, as in
        // scope.asSingleJobScope(). A missing initializer or a plain name returns false.
        val property = findEnclosingProperty(name)
        val expression = property?.initializer as? KtDotQualifiedExpression ?: return false
        val call = expression.selectorExpression as? KtCallExpression ?: return false
        return call.calleeExpression?.text == AS_SINGLE_JOB_SCOPE
    }

    private fun KtCallExpression.hasMode(): Boolean {
        // Only arguments inside the parentheses are read, so a trailing lambda is ignored.
        // jobs.launch { } is reported, and so is jobs.launch(context = c) { }, because its only
        // argument has another name.
        return valueArgumentList?.arguments.orEmpty().any {
            // An unnamed argument is treated as a possible mode.
            val argumentName = it.getArgumentName()?.asName?.asString()
            argumentName == null || argumentName == MODE
        }
    }

    private fun KtCallExpression.findMessage(name: String): String? {
        return if (isSingleJobScope(name)) {
            if (hasMode()) {
                null
            } else {
                "Pass the SingleJobMode to '$name.launch': skip while running for a purchase, " +
                    "cancel the previous for a search; never leave it to the default."
            }
        } else {
            null
        }
    }

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)
        if (expression.calleeExpression?.text != LAUNCH) return
        val qualified = expression.parent as? KtQualifiedExpression ?: return
        if (qualified.selectorExpression != expression) return
        // Only a bare name receiver is checked, so this.jobs.launch has a qualified receiver and
        // is skipped.
        val scope = qualified.receiverExpression as? KtNameReferenceExpression ?: return

        val message = expression.findMessage(scope.getReferencedName()) ?: return
        report(Finding(Entity.from(expression), message))
    }

    private companion object {
        const val LAUNCH = "launch"
        const val AS_SINGLE_JOB_SCOPE = "asSingleJobScope"
        const val MODE = "mode"
        const val DESCRIPTION = "A single-job launch selects its mode explicitly."
    }
}
