package ru.selvinia.klibs.rules.detekt.util

import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtObjectDeclaration

private const val DEFAULTS_SUFFIX = "Defaults"

// True for a non-private, non-internal object named <Component>Defaults that is declared
// in <Component>.kt or <Component>Composable.kt.
internal fun KtClassOrObject.isComponentDefaults(): Boolean {
    val name = name.orEmpty()
    if (listOf(KtTokens.PRIVATE_KEYWORD, KtTokens.INTERNAL_KEYWORD).any(::hasModifier)) return false
    // A name without the suffix stays unchanged here, and the endsWith check below rejects it.
    val componentName = name.removeSuffix(DEFAULTS_SUFFIX)
    // For ButtonDefaults, only Button.kt and ButtonComposable.kt are accepted.
    val ownFiles = setOf("$componentName.kt", "${componentName}Composable.kt")
    return this is KtObjectDeclaration && name.endsWith(DEFAULTS_SUFFIX) && containingKtFile.name in ownFiles
}
