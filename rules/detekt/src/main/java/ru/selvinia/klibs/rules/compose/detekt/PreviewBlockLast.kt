/*
 * Checks the top-level declarations of a file against a layout in which @Preview functions form
 * the closing block. visitKtFile makes three passes over one declaration list. The first reports
 * previews whose name lacks the Preview suffix. The second reports preview helpers placed above
 * the last ordinary declaration. The third reports anything after the first preview that
 * isPreviewHelper rejects. The index of the first preview splits the list for the last two passes.
 */
package ru.selvinia.klibs.rules.compose.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty

class PreviewBlockLast(config: Config) : Rule(
    config,
    description = PreviewBlockLast.DESCRIPTION
) {
    /**
     * A helper is a function whose name contains Preview anywhere, a property whose name starts
     * with PREVIEW_ or Preview, or a preview itself; classes and other declarations never qualify.
     */
    private fun isPreviewHelper(declaration: KtDeclaration): Boolean {
        val name = declaration.name.orEmpty()
        return (declaration is KtNamedFunction && name.contains(PREVIEW)) ||
            (declaration is KtProperty && PREVIEW_VALUE_PREFIXES.any(name::startsWith)) ||
            declaration.isPreview()
    }

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        val declarations = file.declarations
        declarations
            .filter { it.isPreview() }
            .filterNot { it.name.orEmpty().endsWith(PREVIEW) }
            .forEach { report(Finding(Entity.from(it), "Name the preview '${it.name}' <Composable><Scenario>$PREVIEW.")) }
        val firstPreview = declarations.indexOfFirst { it.isPreview() }
        if (firstPreview < 0) return

        val beforePreviews = declarations.take(firstPreview)
        // Helpers between the last ordinary declaration and the first preview are allowed, so only
        // those before that index are reported; for [helperA, Screen, helperB, fooPreview] the
        // index is 1 and only helperA is reported. With no ordinary declaration, -1 is clamped to
        // 0 and nothing is taken.
        val lastOrdinaryIndex = beforePreviews.indexOfLast { !isPreviewHelper(it) }
        beforePreviews.asSequence()
            .take(lastOrdinaryIndex.coerceAtLeast(0))
            .filter(::isPreviewHelper)
            .forEach { helper ->
                report(
                    Finding(
                        Entity.from(helper),
                        "Move '${helper.name}' down into the preview block, before the first function that uses it: " +
                            "what only previews use never sits at the top of the file."
                    )
                )
            }

        // The first preview is dropped because it is already known to be a preview; every later
        // declaration must pass isPreviewHelper or be reported.
        declarations
            .drop(firstPreview + 1)
            .forEach { declaration ->
                val message = declaration.findMessageAfterPreviews() ?: return@forEach
                report(Finding(Entity.from(declaration), message))
            }
    }

    private fun KtDeclaration.isPreview(): Boolean {
        return this is KtNamedFunction && hasAnnotation(PREVIEW)
    }

    private fun KtDeclaration.findMessageAfterPreviews(): String? {
        val declaration = this
        val name = declaration.name.orEmpty()
        return when {
            isPreviewHelper(declaration) -> null
            else -> "Move '$name' above the previews, or name it for the preview block: " +
                "the previews close the file and hold only preview functions and PREVIEW_/Preview values."
        }
    }

    private companion object {
        const val PREVIEW = "Preview"

        @JvmField
        val PREVIEW_VALUE_PREFIXES = listOf("PREVIEW_", PREVIEW)
        const val DESCRIPTION = "Previews close a composable file and everything after the first one serves them."
    }
}
