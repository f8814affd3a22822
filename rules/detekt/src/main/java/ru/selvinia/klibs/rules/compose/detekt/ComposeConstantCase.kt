package ru.selvinia.klibs.rules.compose.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * In a composable or theme file a `const val` is UPPER_SNAKE and a `val` is PascalCase.
 *
 * A composable file is one that declares a `@Composable` function; a theme file is one whose
 * package ends in `theme`. In a theme file the properties of objects declared at the top level are
 * checked as well. `var`s are left alone.
 */
class ComposeConstantCase(config: Config) :
    Rule(
        config = config,
        description = DESCRIPTION,
    ) {

    private fun isThemeFile(file: KtFile): Boolean {
        val packageName = file.packageFqName
        // Only the last package segment counts, so `app.ui.theme` is a theme file and
        // `app.theme.color` is not; the root package has no segment to compare.
        return !packageName.isRoot && packageName.shortName().asString() == THEME_SEGMENT
    }

    private fun checkedProperties(file: KtFile, isTheme: Boolean): List<KtProperty> {
        // In a theme file every top-level property is a theme constant, plus the properties of any object
        // declared at the top level of the file; in a composable file only top-level properties are constants.
        val topLevel = file.declarations.filterIsInstance<KtProperty>()
        if (!isTheme) return topLevel
        val objectMembers = file.declarations
            .filterIsInstance<KtObjectDeclaration>()
            .flatMap { it.declarations.filterIsInstance<KtProperty>() }
        return topLevel + objectMembers
    }

    private fun findMessage(property: KtProperty): String? {
        // Unnamed properties have nothing to check and are skipped.
        val name = property.name ?: return null
        // `var`s are dropped before the const check, so a mutable property is never reported
        // whatever its name.
        if (property.isVar) return null
        if (property.hasModifier(KtTokens.CONST_KEYWORD)) {
            // `MAX_ITEMS` passes; `maxItems` and `Max_items` are reported.
            if (UPPER_SNAKE.matches(name)) return null
            return "Name the constant '$name' in UPPER_SNAKE case: a const val of a composable or theme file is UPPER_SNAKE."
        }
        // `matches` needs the whole name to fit, so `PrimaryColor` passes while `Primary_Color`
        // and `primaryColor` are reported.
        if (PASCAL.matches(name)) return null
        return "Name the value '$name' in PascalCase: a val object of a composable or theme file (a Dp, a Color, a model instance) is PascalCase."
    }

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        val isTheme = isThemeFile(file)
        // Descendants include functions nested in classes and objects, so one `@Composable` method
        // anywhere makes the whole file composable.
        val functions = file.collectDescendantsOfType<KtNamedFunction>()
        val hasComposable = functions.any { it.hasAnnotation(COMPOSABLE) }
        if (!isTheme && !hasComposable) return
        checkedProperties(file, isTheme).forEach { property ->
            val message = findMessage(property) ?: return@forEach
            report(
                Finding(
                    entity = Entity.atName(property),
                    message = message,
                ),
            )
        }
    }

    private companion object {
        const val COMPOSABLE = "Composable"
        const val THEME_SEGMENT = "theme"

        @JvmField
        val UPPER_SNAKE = Regex("[A-Z][A-Z0-9_]*")

        @JvmField
        val PASCAL = Regex("[A-Z][A-Za-z0-9]*")

        const val DESCRIPTION = "In composable and theme files a const val is UPPER_SNAKE and a val is PascalCase."
    }
}
