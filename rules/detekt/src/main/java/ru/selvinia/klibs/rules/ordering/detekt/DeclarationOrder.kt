/*
 * Reports Kotlin declarations that break a fixed order, checking each class body and each file's
 * top-level declarations as separate scopes. Each declaration maps to a section, and a running
 * latest section records the furthest point reached; a declaration whose section comes earlier
 * gets a finding. Any declaration after a companion object is reported, nested types included. At
 * file level, properties with a preview prefix are dropped before the check.
 */
package ru.selvinia.klibs.rules.ordering.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtAnonymousInitializer
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtSecondaryConstructor

class DeclarationOrder(config: Config) : Rule(
    config = config,
    description = DESCRIPTION,
) {

    /**
     * Entry order is the required order: checkScope compares sections by ordinal, so moving an
     * entry changes what the rule accepts.
     */
    private enum class Section(val description: String) {
        PROPERTY("properties"),
        SECONDARY_CONSTRUCTOR("secondary constructors"),
        FUNCTION("functions"),
        INIT_BLOCK("init blocks"),
        COMPANION_OBJECT("the companion object"),
    }

    /**
     * Nested classes, plain objects and other kinds map to null, and checkScope skips them unless
     * they follow the companion object.
     */
    private fun sectionOf(declaration: KtDeclaration): Section? = when {
        declaration is KtProperty -> Section.PROPERTY
        declaration is KtSecondaryConstructor -> Section.SECONDARY_CONSTRUCTOR
        declaration is KtNamedFunction -> Section.FUNCTION
        declaration is KtAnonymousInitializer -> Section.INIT_BLOCK
        declaration is KtObjectDeclaration && declaration.isCompanion() -> Section.COMPANION_OBJECT
        else -> null
    }

    // Properties whose name starts with a preview prefix are preview fixtures, exempt from the file-level check.
    private fun isPreviewFixture(declaration: KtDeclaration): Boolean =
        declaration is KtProperty &&
            PREVIEW_PREFIXES.any { declaration.name.orEmpty().startsWith(it) }

    private fun describe(declaration: KtDeclaration, section: Section): String = when (section) {
        // Init blocks have no name, so they get a fixed label.
        Section.INIT_BLOCK -> "The init block"
        else -> "'${declaration.name}'"
    }

    private fun checkScope(declarations: List<KtDeclaration>) {
        var latest: Section? = null
        declarations.forEach { declaration ->
            val section = sectionOf(declaration)
            // This runs before the null-section skip, so a nested type after the companion is
            // still reported, labelled by its name.
            if (latest == Section.COMPANION_OBJECT && section != Section.COMPANION_OBJECT) {
                val subject = section?.let { describe(declaration, it) } ?: "'${declaration.name}'"
                report(
                    Finding(
                        Entity.from(declaration),
                        "$subject goes before the companion object: the companion object is the " +
                            "last declaration of a class, nested types included."
                    )
                )
                return@forEach
            }
            section ?: return@forEach
            val previous = latest
            // Example: property, function, property leaves latest at FUNCTION, so the second
            // property is reported as going before functions.
            if (previous != null && section < previous) {
                report(
                    Finding(
                        Entity.from(declaration),
                        "${describe(declaration, section)} goes before ${previous.description}: " +
                            "properties, secondary constructors, functions, init blocks, then the companion object."
                    )
                )
            } else {
                // Latest advances only on an accepted declaration, so in function, property,
                // function only the property is reported.
                latest = section
            }
        }
    }

    // File-level declarations get the same ordering check as class members; preview fixtures are skipped.
    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        // Prefixes match case-sensitively, so a top-level PreviewUser property is skipped, while
        // class members are never filtered.
        checkScope(file.declarations.filterNot(::isPreviewFixture))
    }

    override fun visitClassBody(classBody: KtClassBody) {
        super.visitClassBody(classBody)
        checkScope(classBody.declarations)
    }

    private companion object {
        const val DESCRIPTION =
            "Declarations follow the code-ordering rule: properties, secondary constructors, " +
                "functions, init blocks, then the companion object."

        @JvmField
        val PREVIEW_PREFIXES = listOf("PREVIEW_", "Preview")
    }
}
