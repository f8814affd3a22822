package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import ru.selvinia.klibs.rules.detekt.util.isComponentDefaults

/**
 * Helpers are top-level functions, never an object used as a namespace.
 *
 * Companion objects, object literals, objects with supertypes and component
 * defaults are left alone.
 *
 * ```kotlin
 * // Bad
 * object ServiceUtil { fun isAlive(): Boolean = true }
 *
 * // Good
 * fun isAlive(): Boolean = true
 * ```
 */
public class NamespaceObject(config: Config) : Rule(config, DESCRIPTION) {

    /**
     * An empty object is never flagged, and a single property, nested class or other non-function
     * member exempts the whole object.
     */
    private fun KtObjectDeclaration.holdsOnlyFunctions(): Boolean {
        val members = declarations
        return members.isNotEmpty() && members.all { it is KtNamedFunction }
    }

    override fun visitObjectDeclaration(declaration: KtObjectDeclaration) {
        super.visitObjectDeclaration(declaration)
        if (declaration.isCompanion() || declaration.isObjectLiteral()) return
        // An object with a supertype implements something, so it is more than a namespace.
        if (declaration.superTypeListEntries.isNotEmpty()) return
        if (declaration.isComponentDefaults()) return
        // All exemptions are checked before the member scan.
        if (!declaration.holdsOnlyFunctions()) return
        report(
            Finding(
                entity = Entity.from(declaration),
                message =
                "Make the functions of '${declaration.name}' top-level functions in a file named after them."
            )
        )
    }

    private companion object {
        const val DESCRIPTION: String = "Helpers are top-level functions, never an object used as a namespace."
    }
}
