/*
 * Reports each file in a `composable` package that has declarations but no `@Composable` function.
 * `visitKtFile` applies cheap filters first (test source, package path, empty file), then searches
 * the whole file's functions, and emits one finding anchored at the file's first declaration.
 */
package ru.selvinia.klibs.rules.compose.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import ru.selvinia.klibs.rules.detekt.util.isTestSource

/**
 * Reports a file in a `composable` package that declares no `@Composable` function.
 * Test sources are skipped, and so are files without declarations.
 */
class NonComposableFileInComposable(config: Config) :
    Rule(
        config = config,
        description = DESCRIPTION,
    ) {

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        if (file.isTestSource()) return
        val pkg = file.packageFqName.pathSegments().map { it.asString() }
        // Whole path segments are compared, so `a.composable.b` qualifies but `a.composables` does
        // not.
        if (COMPOSABLE_SEGMENT !in pkg) return
        // This declaration anchors the finding, and an empty file stops here.
        val first = file.declarations.firstOrNull() ?: return
        // Descendants include member, nested and local functions, so an annotated function inside
        // a class or object also exempts the file.
        val functions = file.collectDescendantsOfType<KtNamedFunction>()
        if (functions.any { it.hasAnnotation(COMPOSABLE) }) return

        report(
            Finding(
                entity = Entity.from(first),
                message = "Move ${file.name} out of the composable package: a file with no @Composable function is " +
                    "a util file, util/<Subject>Ext.kt for extensions or a file named after its function.",
            ),
        )
    }

    private companion object {
        const val COMPOSABLE = "Composable"
        const val COMPOSABLE_SEGMENT = "composable"

        const val DESCRIPTION = "A file in a composable package declares a @Composable function."
    }
}
