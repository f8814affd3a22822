package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.api.config
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtTypeElement
import org.jetbrains.kotlin.psi.KtUserType
import org.jetbrains.kotlin.psi.psiUtil.getStrictParentOfType
import ru.selvinia.klibs.rules.detekt.util.isTechnologySegment
import ru.selvinia.klibs.rules.detekt.util.projectTechnologyWords

/**
 * An entity carries a typed identifier — a value class over the primitive, never a bare
 * `String`/`Int`/`Long`/`UUID`/`Uuid`. Two shapes are reported:
 *
 * - a non-local property or a `val`/`var` parameter inside a class, named `id` or ending in `Id` after a
 *   lowercase letter or digit, typed by one of those primitives (nullable or not);
 * - a class ending in `Id`, other than an interface or an enum, that is neither a value nor an inline class.
 *
 * An `override`, a member of a `@Serializable` class and a declaration in a package with a technology
 * segment (from `technologyWords` and the project's technology words) or a `contract` segment are exempt.
 */
class BareIdentifier(config: Config) : Rule(config, DESCRIPTION) {

    private val technologyWords: List<String> by config(emptyList())
    /**
     * Built once per rule instance, on first use, which only happens for a declaration that
     * already passed the name, type and owner checks.
     */
    private val allTechnologyWords by lazy { config.projectTechnologyWords(technologyWords) }

    private fun primitiveTypeName(declaration: KtCallableDeclaration): String? {
        // Without an explicit type there is no type reference and the result is null, so an
        // inferred `val id = ""` is never reported. One nullable layer is peeled: `String?` yields
        // `String`.
        val type = declaration.typeReference?.typeElement
            ?.let { (it as? KtNullableType)?.innerType ?: it }
            .let { (it as? KtUserType)?.referencedName }
        return type.takeIf { it in PRIMITIVE_TYPES }
    }

    /**
     * True when a segment of the declaration's package is a technology word or the contract segment.
     */
    private fun isTechnologyPackage(declaration: KtCallableDeclaration): Boolean {
        // Whole segments are compared: `app.contract.api` is exempt, while `app.contracts` is not
        // exempt through the contract segment.
        val packageSegments = declaration.containingKtFile.packageFqName.pathSegments().map { it.asString() }
        return packageSegments.any { segment ->
            isTechnologySegment(segment, allTechnologyWords) ||
                segment == CONTRACT_SEGMENT
        }
    }

    /**
     * The exemption shapes: an `override`, a member of a `@Serializable` class, or a declaration in a
     * technology or contract package.
     */
    private fun isExempt(
        declaration: KtCallableDeclaration,
        owner: KtClassOrObject,
    ) = declaration.hasModifier(KtTokens.OVERRIDE_KEYWORD) ||
        owner.hasAnnotation(SERIALIZABLE) ||
        isTechnologyPackage(declaration)

    private fun check(declaration: KtCallableDeclaration) {
        val name = declaration.name ?: return
        // Full-string match: `id`, `playerId` and `uuid2Id` match; `Id`, `ID`, `userID` and `paid`
        // do not.
        if (!IDENTIFIER_NAME.matches(name)) return
        val type = primitiveTypeName(declaration) ?: return
        // The cheap name and type checks run first. A top-level property has no owner, so it is
        // never reported.
        val owner = declaration.getStrictParentOfType<KtClassOrObject>() ?: return
        if (isExempt(declaration, owner)) return
        report(
            Finding(
                Entity.from(declaration),
                "'$name' is an identifier typed $type: give it a typed identifier, a value class such as " +
                    "PlayerId, instead of the bare primitive.",
            ),
        )
    }

    override fun visitProperty(property: KtProperty) {
        super.visitProperty(property)
        // Local variables are skipped.
        if (!property.isLocal) check(property)
    }

    override fun visitParameter(parameter: KtParameter) {
        super.visitParameter(parameter)
        // Only `val`/`var` parameters, which are primary-constructor properties, are checked;
        // function and lambda parameters are skipped.
        if (parameter.hasValOrVar()) check(parameter)
    }

    override fun visitClass(klass: KtClass) {
        super.visitClass(klass)
        val name = klass.name ?: return
        // An `object` is not a `KtClass` and is not visited here. The suffix test is
        // case-sensitive: `PlayerId` and `Id` qualify, `Paid` does not.
        if (!name.endsWith(ID_SUFFIX) || klass.isInterface() || klass.isEnum()) return
        if (klass.isValue() || klass.isInline()) return
        report(
            Finding(
                Entity.atName(klass),
                "'$name' is an identifier: make it a @JvmInline value class over the primitive.",
            ),
        )
    }

    private companion object {
        /**
         * Compared by the annotation's short name, so any annotation named `Serializable` exempts
         * the class's members.
         */
        const val SERIALIZABLE = "Serializable"

        const val ID_SUFFIX = "Id"

        @JvmField
        val IDENTIFIER_NAME = Regex("id|.*[a-z0-9]Id")

        @JvmField
        val PRIMITIVE_TYPES = setOf("String", "Int", "Long", "UUID", "Uuid")

        /**
         * A package segment marking a contract layer, matched against whole path segments.
         */
        const val CONTRACT_SEGMENT = "contract"

        const val DESCRIPTION = "An entity carries a typed identifier, a value class, never a bare string or number."
    }
}
