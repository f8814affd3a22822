/*
 * Resolves a property by name, searching each enclosing class or object from innermost outward,
 * then the file's top-level properties; the first match wins, so inner declarations shadow outer
 * ones.
 */
package ru.selvinia.klibs.rules.detekt.util

import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.psiUtil.parents

fun KtElement.findEnclosingProperty(name: String): KtProperty? {
    val propertyList = parents
        .filterIsInstance<KtClassOrObject>()
        .flatMap { it.declarations.filterIsInstance<KtProperty>() }
        .plus(containingKtFile.declarations.filterIsInstance<KtProperty>())
    return propertyList.firstOrNull { it.name == name }
}
