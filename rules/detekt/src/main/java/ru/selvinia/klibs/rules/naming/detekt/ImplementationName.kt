package ru.selvinia.klibs.rules.naming.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import kotlin.text.Regex

/**
 * An interface takes the plain name; an implementation is named by its technology.
 *
 * Reported are an `Impl` suffix, an `Interface` suffix, and the `I` prefix on an interface, such as `IRepository`.
 */
class ImplementationName(config: Config) : Rule(config, DESCRIPTION) {
    private fun findViolations(declaration: KtClassOrObject, name: String): List<String> {
        return buildList {
            if (name.endsWith(IMPL_SUFFIX)) {
                add("Name '$name' by its technology or variant instead of the '$IMPL_SUFFIX' suffix.")
            }
            if (name.endsWith(INTERFACE_SUFFIX)) {
                add("Remove the '$INTERFACE_SUFFIX' suffix from '$name'.")
            }
            // matches needs the whole name to fit, so IRepository is caught while IOStream and
            // Item are not.
            if (declaration is KtClass && declaration.isInterface() && INTERFACE_PREFIX.matches(name)) {
                add("Remove the 'I' prefix from '$name'.")
            }
        }
    }

    override fun visitClassOrObject(classOrObject: KtClassOrObject) {
        super.visitClassOrObject(classOrObject)
        // A declaration without a name, such as an object expression, is skipped.
        val name = classOrObject.name ?: return

        // An interface named IStoreImpl gives two messages and so two findings.
        for (message in findViolations(classOrObject, name)) {
            report(Finding(Entity.from(classOrObject), message))
        }
    }

    private companion object {
        const val DESCRIPTION = "An interface takes the plain name; an implementation is named by its technology."
        const val IMPL_SUFFIX = "Impl"
        const val INTERFACE_SUFFIX = "Interface"

        @JvmField
        val INTERFACE_PREFIX = Regex("I[A-Z][a-z].*")
    }
}
