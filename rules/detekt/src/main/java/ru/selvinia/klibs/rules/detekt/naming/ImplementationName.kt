package ru.selvinia.klibs.rules.detekt.naming

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import kotlin.jvm.JvmField

/**
 * An interface takes the plain name; an implementation is named by its technology.
 *
 * - The **implementation** carries the technology/detail in its name; the interface keeps
 *   the plain domain name, such as `Transport` vs `HttpTransport`. An `Impl` suffix yields
 *   no meaningful name and must resolve to the technology.
 * - No affix appears in the name of an interface.
 */
class ImplementationName(config: Config) :
    Rule(config, DESCRIPTION) {

    override fun visitClassOrObject(classOrObject: KtClassOrObject) {
        super.visitClassOrObject(classOrObject)
        // Anonymous objects have no name and are skipped.
        val name = classOrObject.name ?: return
        findViolations(classOrObject, name).forEach { message ->
            report(Finding(Entity.from(classOrObject), message))
        }
    }

    private fun findViolations(declaration: KtClassOrObject, name: String): List<String> {
        val findings = mutableListOf<String>()
        // The suffix checks apply to classes, objects and interfaces alike. Each check that fires
        // adds its own finding.
        if (name.endsWith(IMPL_SUFFIX)) {
            findings.add("Name '$name' by its technology or variant instead of the '$IMPL_SUFFIX' suffix.")
        }
        if (name.endsWith(INTERFACE_SUFFIX)) {
            findings.add("Remove the '$INTERFACE_SUFFIX' suffix from '$name'.")
        }
        // The prefix rule covers interfaces only, and the regex must match the whole name. `IFoo`
        // is reported, while `IOStream`, `ID` and `Icon` are not.
        if (declaration is KtClass && declaration.isInterface() && INTERFACE_PREFIX.matches(name)) {
            findings.add("Remove the 'I' prefix from '$name'.")
        }
        return findings
    }

    private companion object {
        const val IMPL_SUFFIX = "Impl"
        const val INTERFACE_SUFFIX = "Interface"

        @JvmField
        val INTERFACE_PREFIX = Regex("I[A-Z][a-z].*")
        const val DESCRIPTION = "An interface takes the plain name; an implementation is named by its technology."
    }
}
