package ru.selvinia.klibs.rules.formatting.detekt

import com.intellij.psi.PsiElement
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import org.jetbrains.kotlin.psi.psiUtil.parents

/**
 * Reports a call on a name that an enclosing scope holds as a VALUE: a local property declared
 * above the call, a parameter of an enclosing function or lambda, or a property of an enclosing
 * class or object. Written as `name(...)` it reads like a call on a function; written as
 * `name.invoke(...)` it reads as calling a value. Both compile, so the rule only takes the shape.
 *
 * The rule collects the names that ARE functions in the file (declared as `fun name` or imported)
 * and never reports those.
 *
 * Bad:
 *
 * ```kotlin
 * val listKind = value.listKind
 * if (listKind(descendantOwnerId)) return
 *
 * infix fun check(r: Expectation<Boolean>, invoke: (Variant) -> Boolean) =
 *     invoke(r.variant)
 * ```
 *
 * Good:
 *
 * ```kotlin
 * if (listKind.invoke(descendantOwnerId)) return
 * if (value.listKind(descendantOwnerId)) return
 * ```
 */
internal class ExplicitInvoke(config: Config) : Rule(
    config,
    DESCRIPTION
) {

    /**
     * Reassigned per file, so one file's function names never exempt calls in another.
     */
    private var functionNames: Set<String> = emptySet()

    override fun visitKtFile(file: KtFile) {
        // Star imports have no imported name and add nothing.
        val imported = file.importDirectives.mapNotNull { it.importedName?.asString() }
        // Named functions at any depth count, local and member alike.
        val declared = file.collectDescendantsOfType<KtNamedFunction>().mapNotNull { it.name }
        functionNames = (declared + imported).toSet()
        super.visitKtFile(file)
    }

    override fun visitCallExpression(expression: KtCallExpression) {
        // Children are visited first, so calls inside arguments or lambdas are checked even when
        // this one returns early.
        super.visitCallExpression(expression)
        val callee = expression.calleeExpression as? KtNameReferenceExpression ?: return
        // In `value.listKind(...)` the receiver decides what is called, so only unqualified calls
        // are checked.
        if ((expression.parent as? KtQualifiedExpression)?.selectorExpression == expression) return
        val name = callee.getReferencedName()
        if (name in functionNames) return
        if (!isValueInScope(expression, name)) return
        report(
            Finding(
                Entity.from(expression),
                "'$name' is a value: call it as '$name.invoke(\u2026)' so the reader sees a " +
                    "value being called."
            )
        )
    }

    private fun isValueInScope(call: KtCallExpression, name: String): Boolean {
        // `child` stays the element directly under `scope`, so a block counts only declarations
        // above the statement holding the call.
        var child: PsiElement = call
        for (scope in call.parents) {
            if (name in scopeNames(scope, child)) return true
            child = scope
        }
        return false
    }

    /**
     * KtClass comes before KtClassOrObject because `when` takes the first match. A lambda's
     * implicit `it` is not declared, so `it()` is never reported.
     */
    private fun scopeNames(scope: PsiElement, child: PsiElement): List<String?> =
        when (scope) {
            is KtBlockExpression -> localNamesAbove(scope, child)
            is KtNamedFunction -> scope.valueParameters.map { it.name }
            is KtFunctionLiteral -> scope.valueParameters.map { it.name }
            is KtClass -> scope.primaryConstructorParameters.map { it.name } +
                scope.getProperties().map { it.name }
            is KtClassOrObject -> scope.declarations.filterIsInstance<KtProperty>().map { it.name }
            else -> emptyList()
        }

    /**
     * The statement holding the call is excluded, so in `val f = f()` the name being declared does
     * not count.
     */
    private fun localNamesAbove(block: KtBlockExpression, child: PsiElement): List<String?> =
        block.statements.takeWhile { it != child }.filterIsInstance<KtProperty>().map { it.name }

    private companion object {
        const val DESCRIPTION =
            "A call on a property or a parameter is written with .invoke()."
    }
}
