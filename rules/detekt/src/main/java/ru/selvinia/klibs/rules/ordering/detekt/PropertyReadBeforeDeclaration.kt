/*
 * Walks each class or object body in source order and checks the construction code of every
 * property and init block. It collects the name references that code reads, resolves each one
 * through the Analysis API, and reports it when it points to a non-const property declared at or
 * below the reading member. visitClassOrObject builds that set of later properties for each
 * member, and findReads narrows the references against it.
 */
package ru.selvinia.klibs.rules.ordering.detekt

import com.intellij.psi.PsiElement
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtAnonymousInitializer
import org.jetbrains.kotlin.psi.KtCallableReferenceExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtObjectLiteralExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtThisExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * Reports properties that are read by construction code (property initializers, delegates
 * and init blocks) of a class body before they are declared, i.e. while they are not yet
 * initialized. Code that runs later (lambdas, functions, object literals, callable
 * references) and reads of other instances are not reported.
 */
class PropertyReadBeforeDeclaration(config: Config) :
    Rule(config, DESCRIPTION),
    RequiresAnalysisApi {

    /**
     * Only code that runs as part of construction is returned. Getters, setters and functions give
     * an empty list, as does a missing initializer, delegate or body.
     */
    private fun constructionCode(member: KtDeclaration): List<KtExpression> {
        return when (member) {
            is KtProperty -> listOfNotNull(member.initializer, member.delegateExpression)
            is KtAnonymousInitializer -> listOfNotNull(member.body)
            else -> emptyList()
        }
    }

    /**
     * Serves as the canGoInside test, so nothing beneath a lambda, function, object literal or
     * callable reference is collected.
     */
    private fun PsiElement.runsLater(): Boolean {
        return LATER_CODE.any { it.isInstance(this) }
    }

    /**
     * In a.b the reference b is skipped because it names a property of another object, while a is
     * kept. Both x and this.x stay candidates.
     */
    private fun readsAnotherInstance(reference: KtNameReferenceExpression): Boolean {
        val qualified = reference.parent as? KtDotQualifiedExpression ?: return false
        return qualified.selectorExpression == reference &&
            qualified.receiverExpression !is KtThisExpression
    }

    private fun KtExpression.findReads(notYetDeclared: Set<KtProperty>): List<KtNameReferenceExpression> {
        return collectDescendantsOfType<KtNameReferenceExpression>(
            canGoInside = { !it.runsLater() }
        ).filterNot(::readsAnotherInstance)
            .filter { reference ->
                val target = @Suppress("detekt.ForbiddenMethodCall") analyze(reference) {
                    // Resolution may yield null, and null is never in the set, so unresolved names
                    // are dropped.
                    reference.mainReference.resolveToSymbol()?.psi
                }
                // Only references that resolve to one of the given property declarations pass, so
                // a same-named local or parameter does not match.
                target in notYetDeclared
            }
    }

    @Suppress("detekt.ForbiddenMethodCall")
    override fun visitClassOrObject(classOrObject: KtClassOrObject) {
        // Visiting children first gives nested classes and objects their own pass, which is why
        // they are left out of this body's members.
        super.visitClassOrObject(classOrObject)
        val members = classOrObject.body?.declarations.orEmpty().filterNot { it is KtClassOrObject }
        // With val a = b followed by val b = 1, index 0 gives the set {a, b}, so b is reported.
        // drop(index) keeps the member itself, so a property that reads itself in its own
        // initializer is reported too.
        members.forEachIndexed { index, member ->
            val notYetDeclared = members.drop(index)
                .filterIsInstance<KtProperty>()
                .filterNot { it.hasModifier(KtTokens.CONST_KEYWORD) }
                .toSet()
            constructionCode(member)
                .flatMap { it.findReads(notYetDeclared) }
                .forEach { reference ->
                    report(
                        Finding(
                            Entity.from(reference),
                            "'${reference.getReferencedName()}' is read before it is declared, while the object is still " +
                                "being constructed: declare '${reference.getReferencedName()}' above this line or read it " +
                                "in code that runs later."
                        )
                    )
                }
        }
    }

    private companion object {
        const val DESCRIPTION = "A property is not read during construction before it is declared."

        /**
         * Each type here is created during construction, but its body runs only when it is called,
         * so reads inside it are not counted.
         */
        @JvmField
        val LATER_CODE: List<Class<out KtExpression>> = listOf(
            KtLambdaExpression::class.java,
            KtFunction::class.java,
            KtObjectLiteralExpression::class.java,
            KtCallableReferenceExpression::class.java
        )
    }
}
