/*
 * Reports emit and tryEmit calls made on a property recognized as a MutableStateFlow. The visitor
 * filters by callee name, then requires the call to be the selector of a qualified expression. It
 * then turns the receiver into a property name, looks the property up with findEnclosingProperty
 * and inspects the declaration text. No types are resolved, so a property is recognized only by
 * its written type or by a MutableStateFlow(...) initializer.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtThisExpression
import ru.selvinia.klibs.rules.detekt.util.findEnclosingProperty

/**
 * Сообщает о вызовах `emit`/`tryEmit` на свойствах, объявленных или созданных как MutableStateFlow.
 */
class MutableStateFlowEmit(config: Config) : Rule(config, DESCRIPTION) {

    /**
     * Only `flow` and `this.flow` give a name; `other.flow` or `a.b.flow` give null, so calls on
     * them are never reported.
     */
    private fun receiverName(receiver: KtExpression): String? = when {
        receiver is KtNameReferenceExpression -> receiver.getReferencedName()
        receiver is KtDotQualifiedExpression && receiver.receiverExpression is KtThisExpression ->
            (receiver.selectorExpression as? KtNameReferenceExpression)?.getReferencedName()

        else -> null
    }

    private fun isMutableStateFlow(property: KtProperty): Boolean {
        val declared = property.typeReference?.text.orEmpty()
        // This is a prefix match on the type text, so `MutableStateFlow<Int>` passes, while
        // `kotlinx.coroutines.flow.MutableStateFlow<Int>` or a type alias does not.
        if (declared.startsWith(MUTABLE_STATE_FLOW)) return true

        val initializer = property.initializer as? KtCallExpression ?: return false
        // The callee text excludes type arguments, so both `MutableStateFlow(0)` and
        // `MutableStateFlow<Int>(0)` match; other factory calls do not.
        return initializer.calleeExpression?.text == MUTABLE_STATE_FLOW
    }

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)

        val callee = expression.calleeExpression?.text
        if (callee !in EMIT_NAMES) return

        val qualified = expression.parent as? KtQualifiedExpression ?: return
        // This skips a call in receiver position, as in `emit(x).foo`, where the qualified
        // expression's receiver is not what emit was called on.
        if (qualified.selectorExpression != expression) return

        val name = receiverName(qualified.receiverExpression) ?: return
        val property = expression.findEnclosingProperty(name) ?: return
        if (!isMutableStateFlow(property)) return

        report(
            Finding(
                Entity.from(expression),
                "'$name' is a MutableStateFlow: write it with '.value =', or with update { } when the new value depends on the current one, never with $callee."
            )
        )
    }

    private companion object {
        const val MUTABLE_STATE_FLOW = "MutableStateFlow"

        @JvmField
        val EMIT_NAMES = setOf("emit", "tryEmit")

        const val DESCRIPTION = "A MutableStateFlow is written with .value or update, never with emit or tryEmit."
    }
}
