package ru.selvinia.klibs.rules.konsist.ownership.util

import com.lemonappdev.konsist.api.declaration.KoFileDeclaration
import com.lemonappdev.konsist.api.provider.KoNameProvider
import com.lemonappdev.konsist.api.provider.modifier.KoVisibilityModifierProvider

/** The file's package, "" without a package directive. */
val KoFileDeclaration.packageName: String get() = packagee?.name.orEmpty()

/** Names of the file's top-level declarations that are public, by modifier or by default. */
fun KoFileDeclaration.findPublicNames(): List<String> = declarations(includeNested = false, includeLocal = false)
    .filter { declaration -> declaration is KoVisibilityModifierProvider && declaration.hasPublicOrDefaultModifier }
    .filterIsInstance<KoNameProvider>()
    .map(KoNameProvider::name)
    .distinct()

/**
 * Whether the file names [name] of [packageName]: by its fully qualified name (an import or a
 * qualified use), or by its simple name from the same package or under a wildcard import.
 */
fun KoFileDeclaration.uses(packageName: String, name: String): Boolean {
    val qualified = listOf(packageName, name).filter(String::isNotEmpty).joinToString(".")
    if (Regex("\\b${Regex.escape(qualified)}\\b").containsMatchIn(text)) return true
    val visible = this.packageName == packageName || imports.any { import ->
        import.isWildcard && import.name.removeSuffix(".*") == packageName
    }
    return visible && Regex("\\b${Regex.escape(name)}\\b").containsMatchIn(text)
}
