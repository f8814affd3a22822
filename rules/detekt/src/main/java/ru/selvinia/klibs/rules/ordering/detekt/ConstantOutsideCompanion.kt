/*
 * Reports class-level constants that sit outside a companion object, as a detekt rule.
 * visitProperty checks each property through isClassConstant, which accepts const members or
 * non-override vals whose initializer isConstantInitializer and isLiteral judge to be a literal.
 * visitKtFile separately reports private top-level objects made only of properties when the file
 * holds another top-level type. Each hit becomes a Finding passed to report.
 */
package ru.selvinia.klibs.rules.ordering.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstantExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtPrefixExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtStringTemplateExpression

class ConstantOutsideCompanion(config: Config) : Rule(
    config = config,
    description = DESCRIPTION,
) {

    /**
     * Negative numbers count only as a minus on a bare constant: `-1` is a literal, while `-x` and
     * `-(1)` are not.
     */
    private fun isLiteral(expression: KtExpression): Boolean = when (expression) {
        is KtConstantExpression -> true
        is KtStringTemplateExpression -> !expression.hasInterpolation()
        is KtPrefixExpression -> {
            expression.operationToken == KtTokens.MINUS &&
                expression.baseExpression is KtConstantExpression
        }

        else -> false
    }

    /**
     * Accepts a literal, or a literal with one selector: `"abc".length` and `5.toString()` pass,
     * while `"a".trim().length` fails because its receiver is itself a qualified expression. A
     * null initializer, as on a val with only a getter, gives false.
     */
    private fun isConstantInitializer(expression: KtExpression?): Boolean {
        if (expression !is KtDotQualifiedExpression) return expression != null && isLiteral(expression)
        val selector = expression.selectorExpression
        val isSingleSuffix = selector is KtNameReferenceExpression || selector is KtCallExpression
        return isSingleSuffix && isLiteral(expression.receiverExpression)
    }

    private fun isClassConstant(property: KtProperty): Boolean {
        val body = property.parent as? KtClassBody ?: return false
        // Members of objects, companion objects included, are skipped because a
        // KtObjectDeclaration is not a KtClass.
        if (body.parent !is KtClass) return false
        if (property.hasModifier(KtTokens.CONST_KEYWORD)) return true
        // Vars and overrides are never reported unless they are marked const.
        if (property.isVar || property.hasModifier(KtTokens.OVERRIDE_KEYWORD)) return false
        return isConstantInitializer(property.initializer)
    }

    /**
     * A standalone `private object` holding only properties beside another type is reported: its
     * constants belong in the companion object of the type that uses them. Objects with any other
     * kind of declaration are skipped.
     */
    private fun checkConstantObjects(file: KtFile) {
        val topLevel = file.declarations.filterIsInstance<KtClassOrObject>()
        // With fewer than two top-level types, there is no other type for the object's constants
        // to move to.
        if (topLevel.size < 2) return
        topLevel
            .filterIsInstance<KtObjectDeclaration>()
            .filter { it.hasModifier(KtTokens.PRIVATE_KEYWORD) }
            .filter { it.declarations.isNotEmpty() }
            .filter { declaration -> declaration.declarations.all { it is KtProperty } }
            .forEach { declaration ->
                report(
                    Finding(
                        Entity.atName(declaration),
                        "Move the constants of '${declaration.name}' to the companion object of the " +
                            "type that uses them: a private object of constants beside a type is forbidden."
                    )
                )
            }
    }

    override fun visitProperty(property: KtProperty) {
        super.visitProperty(property)
        if (!isClassConstant(property)) return

        report(
            Finding(
                Entity.atName(property),
                "Move the constant '${property.name}' to the companion object: " +
                    "class-level constants live there."
            )
        )
    }

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        // Runs after the whole file has been visited, so object findings come after the property
        // findings.
        checkConstantObjects(file)
    }

    private companion object {
        const val DESCRIPTION =
            "Class-level constants live in the companion object, which is the last declaration."
    }
}
