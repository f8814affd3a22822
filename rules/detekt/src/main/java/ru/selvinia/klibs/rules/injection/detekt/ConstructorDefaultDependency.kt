/*
 * Reports constructor parameters whose default value builds a dependency instead of receiving it.
 * Primary and secondary constructor visits both go to checkConstructor. That method skips data
 * classes and classes annotated Serializable, keeps only the parameters whose default
 * isConstruction accepts, and reports one finding for each of them. isConstruction first asks the
 * Analysis API whether the default has an object type, then falls back to checking the callee
 * name's case.
 */
package ru.selvinia.klibs.rules.injection.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.symbols.KaClassKind
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol
import org.jetbrains.kotlin.analysis.api.types.symbol
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtPrimaryConstructor
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtSecondaryConstructor

/** A Dependency Injection rule for detekt. */
class ConstructorDefaultDependency(config: Config) :
    Rule(config, description = DESCRIPTION),
    RequiresAnalysisApi {

    /** True if this expression's type is an `object` singleton. */
    private fun KtExpression.isObjectReference(): Boolean = analyze(this) {
        // A missing expression type, or a symbol that is not a class symbol, becomes null here, so
        // the comparison is false.
        expressionType?.symbol?.let { it as? KaClassSymbol }?.classKind == KaClassKind.OBJECT
    }

    /**
     * True when a constructor default value constructs something: a call to an upper-cased
     * callee (`Foo(...)`, `a.Foo(...)`) or a reference to an `object` singleton. References to
     * parameters or injected properties and other inert defaults are not flagged.
     */
    private fun isConstruction(expression: KtExpression?): Boolean {
        // A parameter with no default passes null, which is not true here and then hits the else
        // branch below, so it returns false.
        if (expression?.isObjectReference() == true) return true
        // `a.Foo()` is checked through its selector `Foo()`, but `Foo().bar()` is checked through
        // `bar()` and is not flagged.
        val call = when (expression) {
            is KtCallExpression -> expression
            is KtQualifiedExpression -> expression.selectorExpression as? KtCallExpression
            else -> null
        } ?: return false

        // `Foo()` and `Clock()` count as construction; `listOf()` and `create()` do not.
        return when (val callee = call.calleeExpression) {
            is KtNameReferenceExpression -> callee.getReferencedName().first().isUpperCase()
            else -> false
        }
    }

    private fun checkConstructor(constructor: KtConstructor<*>) {
        val owner = constructor.getContainingClassOrObject()

        // Data classes and serializable classes are skipped.
        if (owner is KtClass && owner.isData()) return
        if (owner.hasAnnotation(SERIALIZABLE)) return

        val parameters = constructor.valueParameters
            .filter { parameter -> isConstruction(parameter.defaultValue) }

        // A constructor with two constructing defaults yields two separate findings.
        for (parameter in parameters) {
            report(
                Finding(
                    entity = Entity.from(parameter),
                    message = "Construct '${parameter.name}' in the DI module and pass it in, instead of creating it in the constructor default."
                )
            )
        }
    }

    override fun visitPrimaryConstructor(constructor: KtPrimaryConstructor) {
        // The super call keeps the traversal going into the constructor's children before this
        // check runs.
        super.visitPrimaryConstructor(constructor)
        checkConstructor(constructor)
    }

    override fun visitSecondaryConstructor(constructor: KtSecondaryConstructor) {
        super.visitSecondaryConstructor(constructor)
        checkConstructor(constructor)
    }

    private companion object {
        const val SERIALIZABLE = "Serializable"
        const val DESCRIPTION = "Dependencies are constructed at the composition root, never in a constructor default."
    }
}
