package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtReturnExpression
import org.jetbrains.kotlin.psi.KtThisExpression
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject

/**
 * A function with no arguments that only returns a stored value is a val.
 *
 * A function with parameters or a receiver, an `override`, a `suspend`
 * function and a `@Composable` are left alone.
 *
 * ```kotlin
 * // Bad
 * class Player(val name: String) { fun displayName() = name }
 *
 * // Good
 * class Player(val name: String) { val displayName: String get() = name }
 * ```
 */
public class PropertyAsFunction(config: Config) : Rule(config, DESCRIPTION) {

    /** The expression whose value the function hands back, or null when there is none. */
    private fun KtNamedFunction.returnedExpression(): KtExpression? {
        val body = bodyExpression
        // An expression body is returned as is. A missing body, as in an abstract function, is
        // null here and ends the check.
        if (body !is KtBlockExpression) return body
        // A block body qualifies only when it is exactly one return statement. Any extra statement
        // yields null.
        val statement = body.statements.singleOrNull() as? KtReturnExpression
        return statement?.returnedExpression
    }

    private fun KtExpression?.referencedName(): String? = when (this) {
        is KtNameReferenceExpression -> getReferencedName()
        is KtDotQualifiedExpression -> {
            // this.name counts as a property read, but other.name does not, since its value comes
            // from another object.
            val self = receiverExpression is KtThisExpression
            (selectorExpression as? KtNameReferenceExpression)?.getReferencedName().takeIf { self }
        }
        else -> null
    }

    private fun KtNamedFunction.propertyNames(): Set<String> {
        // A top-level function is compared with the file's top-level properties instead.
        val owner = containingClassOrObject ?: return containingKtFile.declarations
            .filterIsInstance<KtProperty>()
            .mapNotNull { it.name }
            .toSet()
        val declared = owner.declarations.filterIsInstance<KtProperty>().mapNotNull { it.name }
        // Only val or var constructor parameters are stored. A plain parameter is not visible to
        // member functions as a property.
        val promoted = (owner as? KtClass)?.primaryConstructorParameters
            ?.filter { it.hasValOrVar() }
            ?.mapNotNull { it.name }
            .orEmpty()
        return (declared + promoted).toSet()
    }

    private fun KtNamedFunction.isExempt(): Boolean {
        // Each of these makes the function unfit as a val, e.g. a parameter or receiver has no
        // getter form.
        if (valueParameters.isNotEmpty()) return true
        if (receiverTypeReference != null) return true
        if (hasModifier(KtTokens.OVERRIDE_KEYWORD)) return true
        if (hasModifier(KtTokens.SUSPEND_KEYWORD)) return true
        return hasAnnotation(COMPOSABLE)
    }

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        if (function.isExempt()) return
        val returned = function.returnedExpression().referencedName() ?: return
        // Matching is by name only, within the owner's declarations; properties of an enclosing
        // class are not considered.
        if (returned !in function.propertyNames()) return
        report(
            Finding(
                entity = Entity.atName(function),
                message = "'${function.name}' only returns the property '$returned': make it a val."
            )
        )
    }

    private companion object {
        const val DESCRIPTION: String = "A function with no arguments that only returns a stored value is a val."
        const val COMPOSABLE: String = "Composable"
    }
}
