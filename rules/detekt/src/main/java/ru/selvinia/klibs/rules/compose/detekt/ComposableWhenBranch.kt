/*
 * Reports multi-line when branches inside a composable function. visitWhenEntry skips single-line
 * branches, blocks of two or more statements, and blocks holding exactly one call with three or
 * more arguments. It also skips branches whose nearest enclosing named function is not annotated
 * Composable. The remaining branches get one of two messages, depending on whether the branch is
 * an unbraced call with three or more arguments.
 */
package ru.selvinia.klibs.rules.compose.detekt

import com.intellij.psi.util.PsiTreeUtil
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtWhenEntry

/**
 * A when branch in a composable is one line: the call of one function. A multi-line
 * branch becomes one call of its own @Composable, and a wrapped call taking three or
 * more arguments sits alone in a block `-> { }`.
 */
class ComposableWhenBranch(config: Config) : Rule(
    config = config,
    description = DESCRIPTION
) {

    /**
     * Accepts a bare call foo(...) or the call at the end of a qualified chain such as
     * a.b.foo(...). Any other expression yields null.
     */
    private fun KtExpression.asCall(): KtCallExpression? {
        return when (this) {
            is KtCallExpression -> this
            is KtQualifiedExpression -> selectorExpression as? KtCallExpression
            else -> null
        }
    }

    private fun KtExpression.isWrappedCall(): Boolean {
        val call = asCall() ?: return false
        return call.valueArguments.size >= WRAPPED_CALL_ARGUMENTS
    }

    override fun visitWhenEntry(jetWhenEntry: KtWhenEntry) {
        super.visitWhenEntry(jetWhenEntry)
        val branch = jetWhenEntry.expression ?: return
        // A branch is judged multi-line by any line break in its source text, including one inside
        // an argument list.
        if (!branch.text.contains('\n')) return
        val statements = (branch as? KtBlockExpression)?.statements
        // Blocks holding two or more statements are not reported. An empty block has zero
        // statements, so it falls through.
        if (statements != null && statements.size >= MIN_BLOCK_STATEMENTS) return
        // A block holding exactly one call with three or more arguments is the accepted form for a
        // wrapped call.
        if (statements?.singleOrNull()?.isWrappedCall() == true) return
        // The search starts above the entry itself and stops at the nearest named function. A when
        // inside a lambda within a composable still finds that composable, while a when in a local
        // function checks the local function.
        val composable = PsiTreeUtil.getParentOfType(jetWhenEntry, KtNamedFunction::class.java, true) ?: return
        if (!composable.hasAnnotation(COMPOSABLE)) return
        // For example, an unbraced branch Foo(a,\n b, c) gets the braces message. A braced {
        // Foo(a,\n b) } or an unbraced multi-line non-call gets the extract message.
        val message = if (statements == null && branch.isWrappedCall()) {
            "Put this call in braces: a branch whose call takes three or more arguments is a " +
                "block `-> { }` holding that call alone."
        } else {
            "Make this branch one call of its own @Composable, so the when reads as a dispatch table."
        }
        report(
            Finding(
                entity = Entity.from(jetWhenEntry),
                message = message
            )
        )
    }

    private companion object {
        const val COMPOSABLE = "Composable"

        const val MIN_BLOCK_STATEMENTS = 2

        const val WRAPPED_CALL_ARGUMENTS = 3

        const val DESCRIPTION = "A when branch in a composable is one line: the call of one function."
    }
}
