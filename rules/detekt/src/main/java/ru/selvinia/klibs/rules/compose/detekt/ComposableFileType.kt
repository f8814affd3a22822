/*
 * Reports each top-level class or object in a file that has at least one top-level function
 * annotated Composable, unless isComponentDefaults accepts it. visitKtFile first decides whether
 * the file counts as composable and returns early if not. It then scans the top-level declarations
 * and reports one finding per remaining class or object, anchored at its name.
 */
package ru.selvinia.klibs.rules.compose.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import ru.selvinia.klibs.rules.detekt.util.isComponentDefaults

/**
 * A composable file declares no class, except a design-system `<Component>Defaults`: a
 * data class goes to model/, shared values to theme/.
 */
class ComposableFileType(config: Config) : Rule(
    config = config,
    description = DESCRIPTION
) {

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        // Only top-level functions decide this, so a composable declared inside a class does not
        // make the file a composable file.
        val isComposableFile = file.declarations
            .filterIsInstance<KtNamedFunction>()
            .any { it.hasAnnotation(COMPOSABLE) }
        if (!isComposableFile) return
        // Only top-level declarations are scanned, so a class nested inside another class gets no
        // finding of its own.
        file.declarations
            .filterIsInstance<KtClassOrObject>()
            .filterNot { it.isComponentDefaults() }
            .forEach { declaration ->
                report(
                    Finding(
                        entity = Entity.atName(declaration),
                        message = "Move '${declaration.name}' out of this composable file: a composable " +
                            "file declares no class; a data class goes to model/, " +
                            "shared values to theme/."
                    )
                )
            }
    }

    private companion object {
        const val COMPOSABLE = "Composable"

        const val DESCRIPTION = "A composable file declares no class, except a design-system <Component>Defaults."
    }
}
