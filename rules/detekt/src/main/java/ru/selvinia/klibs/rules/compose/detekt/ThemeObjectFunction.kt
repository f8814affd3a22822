/*
 * visitNamedFunction tests the immediate container first and the file's package second, and
 * reports at the function's name only when both match.
 */
package ru.selvinia.klibs.rules.compose.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject

/**
 * Functions do not belong in an object declared in a package whose last segment is `theme`.
 */
class ThemeObjectFunction(config: Config) : Rule(
    config,
    description = DESCRIPTION
) {
    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        // Only the nearest enclosing declaration counts, so a function in a class nested inside a
        // theme object is not reported; companion objects are object declarations too and are
        // reported.
        val owner = function.containingClassOrObject as? KtObjectDeclaration ?: return
        val packageName = function.containingKtFile.packageFqName
        // The root package has no segment to compare and is skipped first; for ui.app.theme the
        // short name is theme, while ui.theme.colors is not reported.
        if (packageName.isRoot || packageName.shortName().asString() != THEME_SEGMENT) return
        report(
            Finding(
                Entity.atName(function),
                "Move '${function.name}' out of the $THEME_SEGMENT object '${owner.name}': " +
                    "a $THEME_SEGMENT object holds values, not functions; " +
                    "a function goes to util/ or into the composable that uses it."
            )
        )
    }

    private companion object {
        const val THEME_SEGMENT = "theme"
        const val DESCRIPTION = "A $THEME_SEGMENT object holds values, not functions."
    }
}
