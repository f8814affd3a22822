package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtUserType
import ru.selvinia.klibs.rules.detekt.util.isComponentDefaults

/**
 * A file holds one type family; a class with behaviour has its own file.
 *
 * A file that declares a type holds no top-level function; such a function is
 * a member or an extension in the `util/<Subject>Ext.kt` file.
 *
 * A sealed hierarchy is a single model and its subclasses are its case
 * constructors, so the whole family may share a file.
 *
 * ```kotlin
 * // Bad
 * class Repository
 * class Mapper
 *
 * // Good
 * sealed interface Alert
 * data object Success : Alert
 * data class Failed(val message: String?) : Alert
 * ```
 */
public class OneTypeFamilyPerFile(config: Config) : Rule(config, DESCRIPTION) {

    /**
     * Only simple user-type names are read. A supertype that is not a KtUserType yields null, and
     * matching is by simple name only.
     */
    private fun KtClassOrObject.superTypeNames(): List<String?> =
        superTypeListEntries.map { (it.typeReference?.typeElement as? KtUserType)?.referencedName }

    private fun reportFunctions(functions: List<KtNamedFunction>, typeName: String?) {
        for (function in functions) {
            val message =
                if (function.hasAnnotation(COMPOSABLE)) {
                    "'${function.name}' is a composable beside the type '$typeName': a composable file declares no class; " +
                        "move '$typeName' to its own file."
                } else {
                    "'${function.name}' sits beside the type '$typeName': " +
                        "a file that declares a class holds no top-level function; make it a private member or an extension in " +
                        "util/<Subject>Ext.kt."
                }
            report(Finding(Entity.atName(function), message))
        }
    }

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        // Component defaults are removed first, so they never count as the kept first type and are
        // never reported.
        val types =
            file.declarations
                .filterIsInstance<KtClassOrObject>()
                .filterNot { it.isComponentDefaults() }
        val functions = file.declarations.filterIsInstance<KtNamedFunction>()
        // Functions are reported only when the file declares a type, and the message names the
        // first one. A file of only functions gets no finding.
        if (types.isNotEmpty()) reportFunctions(functions, types.first().name)
        // Only the first sealed class or interface is the root. A later sealed type counts as a
        // variant only if it extends that root.
        val sealedRoot = types.filterIsInstance<KtClass>().firstOrNull { it.isSealed() }
        for ((index, declaration) in types.withIndex()) {
            val isRoot = declaration == sealedRoot
            // Only direct subtypes match. A class extending a variant is reported, e.g. sealed
            // Alert, Failed : Alert, Retry : Failed reports Retry.
            val isVariant = declaration.superTypeNames().contains(sealedRoot?.name)
            val isSealedFamily = sealedRoot != null && (isRoot || isVariant)
            // Without a sealed root only the first type stays; with one, only the
            // root and the types that extend it stay.
            if (isSealedFamily || (sealedRoot == null && index == 0)) continue
            report(
                Finding(
                    entity = Entity.atName(declaration),
                    message = "Move '${declaration.name}' to its own file: a file holds one type family."
                )
            )
        }
    }

    private companion object {
        const val COMPOSABLE: String = "Composable"
        const val DESCRIPTION: String = "A file holds one type family; a class with behaviour has its own file."
    }
}
