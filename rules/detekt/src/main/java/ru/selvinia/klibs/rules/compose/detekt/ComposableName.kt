/*
 * Checks the naming and file placement of composable functions that emit UI. visitNamedFunction
 * filters to annotated functions that pass emitsUi, and findMessage picks which rule applies.
 * Theme-package functions are checked only against their file name. Previews, overrides and Render
 * inside a Component class are exempt. Other names must end in Composable, and screen names must
 * also match their file. A null message means no finding.
 */
package ru.selvinia.klibs.rules.compose.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject

/**
 * A @Composable that emits UI is named for what it shows and ends in Composable: a
 * component <Thing>Composable, a screen <Feature>ScreenComposable in that file, the
 * theme function with its CompositionLocals in <Theme>Composable.kt.
 */
class ComposableName(config: Config) : Rule(
    config = config,
    description = DESCRIPTION
) {

    /**
     * A function passes when its name starts upper-case and its return type is either undeclared
     * or written exactly Unit. An expression body with no declared type therefore passes whatever
     * it returns.
     */
    private fun emitsUi(function: KtNamedFunction, name: String): Boolean {
        val startsWithUpperCase = name.first().isUpperCase()
        val returnsUnit = function.typeReference?.text == null || function.typeReference?.text == UNIT
        return startsWithUpperCase && returnsUnit
    }

    /**
     * For example, package a.b.theme matches. The root package has no segments, so it is ruled out
     * before shortName is read.
     */
    private fun isThemeFunction(function: KtNamedFunction): Boolean {
        val declaredPackage = function.containingKtFile.packageFqName
        return !declaredPackage.isRoot && declaredPackage.shortName().asString() == THEME_SEGMENT
    }

    /**
     * For example, the theme function AppTheme must live in AppThemeComposable.kt.
     */
    private fun findThemeMessage(fileName: String, name: String): String? {
        val expectedFile = "${name}Composable.kt"
        if (fileName == expectedFile) return null
        return "Move the theme function '$name' to $expectedFile: the theme object sits alone " +
            "in its own file, the theme function with its CompositionLocals in <Theme>Composable.kt."
    }

    /**
     * The theme check comes first, so a theme function gets none of the exemptions below and need
     * not end in Composable. A name containing Preview anywhere is exempt.
     */
    private fun findMessage(function: KtNamedFunction, name: String): String? {
        val fileName = function.containingKtFile.name
        if (isThemeFunction(function)) return findThemeMessage(fileName, name)
        if (name.contains(PREVIEW)) return null
        if (function.hasModifier(KtTokens.OVERRIDE_KEYWORD)) return null
        if (name == RENDER && function.containingClassOrObject?.name.orEmpty().endsWith(COMPONENT_SUFFIX)) {
            return null
        }
        if (name.endsWith(COMPOSABLE)) {
            val expectedFile = "$name$KOTLIN_EXTENSION"
            // A name ending in Composable passes unless it ends in ScreenComposable. Then the file
            // name must match, so HomeScreenComposable must sit in HomeScreenComposable.kt.
            if (!name.endsWith(SCREEN_SUFFIX) || fileName == expectedFile) return null
            return "Move the screen '$name' to $expectedFile: a screen composable's file carries its name."
        }
        // Every occurrence of Composable is removed and one is appended. For example,
        // ComposableCard becomes CardComposable.
        val suggestion = name.replace(COMPOSABLE, "") + COMPOSABLE
        return "Name '$name' for what it shows, ending in Composable ('$suggestion'): a " +
            "composable that emits UI is named <Thing>Composable, a screen <Feature>ScreenComposable."
    }

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        // Functions without a name produce no finding.
        val name = function.name ?: return
        if (!function.hasAnnotation(COMPOSABLE) || !emitsUi(function, name)) return
        report(
            Finding(
                entity = Entity.atName(function),
                message = findMessage(function, name) ?: return
            )
        )
    }

    private companion object {
        const val COMPOSABLE = "Composable"

        const val RENDER = "Render"

        const val COMPONENT_SUFFIX = "Component"

        const val SCREEN_SUFFIX = "ScreenComposable"

        const val PREVIEW = "Preview"

        const val UNIT = "Unit"

        const val THEME_SEGMENT = "theme"

        const val KOTLIN_EXTENSION = ".kt"

        const val DESCRIPTION = "A @Composable that emits UI is named for what it shows and ends in Composable."
    }
}
