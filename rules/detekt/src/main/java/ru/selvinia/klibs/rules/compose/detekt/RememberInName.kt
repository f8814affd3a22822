/*
 * Reports a function named remember, or remember followed by an uppercase letter, when no call in
 * its body uses a callee of that same name pattern. Functions without a name or a body are skipped
 * before the body is searched.
 */
package ru.selvinia.klibs.rules.compose.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import kotlin.text.Regex
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

class RememberInName(config: Config) : Rule(
    config,
    description = DESCRIPTION
) {
    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        val name = function.name ?: return
        if (!REMEMBER_NAME.matches(name)) return
        val body = function.bodyExpression ?: return
        if (body.collectDescendantsOfType<KtCallExpression>().any { it.callsRemember() }) return
        report(
            Finding(
                Entity.atName(function),
                "'$name' calls no remember: call remember in its body, " +
                    "or name it with a verb such as build, resolve or select."
            )
        )
    }

    /**
     * The callee is matched by its text only, so any call named remember… counts without resolving
     * which function it is. For example, rememberItems calling only listOf is reported, and names
     * like remembered or rememberitems never match the full-string regex.
     */
    private fun KtCallExpression.callsRemember(): Boolean =
        calleeExpression?.text?.let(REMEMBER_NAME::matches) ?: false

    private companion object {
        @JvmField
        val REMEMBER_NAME = Regex("remember([A-Z].*)?")
        const val DESCRIPTION = "A function named remember… calls remember."
    }
}
