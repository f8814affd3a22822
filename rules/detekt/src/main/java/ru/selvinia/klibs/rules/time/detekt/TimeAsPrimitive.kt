package ru.selvinia.klibs.rules.time.detekt

import com.intellij.psi.util.PsiTreeUtil
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstantExpression
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtUserType

/**
 * [TimeAsPrimitive] reports raw-primitive time values.
 *
 * - Catches a Kotlin property or parameter that names a moment or an interval but is
 *   typed with a raw primitive.
 * - Moments belong in a [kotlin.time.Instant] and intervals in a [kotlin.time.Duration].
 * - A name ending in a unit word (`timeoutMillis`) counts as time-named as much as one
 *   ending in `Interval`.
 * - Overriding members and members of `Serializable` classes are exempt.
 */
public class TimeAsPrimitive(config: Config) : Rule(
    config = config,
    description = DESCRIPTION
) {

    private fun KtConstantExpression.literalTypeName(): String? {
        val literalText = text
        return when {
            // Integers are tried first because FLOAT_LITERAL also matches a plain `10`, which must
            // count as Int. So `10L` gives Long, `1.5` and `1e3` give Double, and `2f` gives
            // Float. An unsigned literal such as `10u` is a UInt or ULong, which is not reported.
            INTEGER_LITERAL.matches(literalText) -> when {
                literalText.contains('u', ignoreCase = true) -> null
                literalText.endsWith('L') -> "Long"
                else -> "Int"
            }

            FLOAT_LITERAL.matches(literalText) ->
                if (literalText.endsWith('f') || literalText.endsWith('F')) "Float" else "Double"

            else ->
                null
        }
    }

    /** The primitive type name inferred from a literal initializer when the type reference is omitted. */
    private fun KtCallableDeclaration.inferredTypeName(): String? =
        when (val initializer = (this as? KtProperty)?.initializer) {
            is KtStringTemplateExpression -> "String"
            is KtConstantExpression -> initializer.literalTypeName()
            else -> null
        }

    /** The primitive type name if the declaration's type reference names a catchable primitive. */
    private fun KtCallableDeclaration.primitiveTypeName(): String? {
        // With no written type, only a property's literal initializer is inspected. A parameter
        // without a type, such as a lambda parameter, gives null.
        val declaredTypeReference = typeReference
            ?: return inferredTypeName()
        val declaredType = declaredTypeReference.typeElement

        // Matching is by the written name, so `Long?` counts but a type alias of Long does not.
        val referencedName = when (declaredType) {
            is KtNullableType -> (declaredType.innerType as? KtUserType)?.referencedName
            is KtUserType -> declaredType.referencedName
            else -> null
        }
        return referencedName?.takeIf { it in PRIMITIVE_TYPES }
    }

    /** True if [name] ends in a time word, or in a unit word after at least one other word. */
    private fun isTimeName(name: String): Boolean {
        // `apiTimeoutMs` splits into api, timeout and ms. A leading `_` leaves an empty first
        // piece, which the filter drops.
        val words = name.split(WORD_BOUNDARY)
            .filter { it.isNotEmpty() }
            .map { it.lowercase() }
        val last = words.lastOrNull() ?: return false
        // A lone unit word is not enough: `at` by itself is not a time name, but `createdAt` is.
        return last in TIME_WORDS || (words.size > 1 && last in TIME_UNITS)
    }

    /** True for an overriding member or a parameter of an overriding function. */
    private fun KtCallableDeclaration.isOverride(): Boolean =
        hasModifier(KtTokens.OVERRIDE_KEYWORD) ||
            (this as? KtParameter)?.ownerFunction?.hasModifier(KtTokens.OVERRIDE_KEYWORD) == true

    /** True when [declaration] overrides, or sits in a class annotated `Serializable`. */
    private fun isExempt(declaration: KtCallableDeclaration): Boolean {
        // An override's type is fixed by its supertype, so it could not switch to Instant or
        // Duration here.
        if (declaration.isOverride()) return true

        // The strict search skips the declaration itself, and only the nearest class counts. A
        // class nested inside a Serializable one is not exempt unless it is annotated too. A
        // top-level declaration has no enclosing class and is never exempt this way.
        val containing = PsiTreeUtil.getParentOfType(
            declaration,
            KtClassOrObject::class.java,
            true
        ) ?: return false

        // Matched by short name, so any annotation named Serializable exempts the class.
        return containing.hasAnnotation(SERIALIZABLE)
    }

    private fun check(declaration: KtCallableDeclaration) {
        val name = declaration.name ?: return
        // The name test runs first, so the type lookup and the parent walk in isExempt only run
        // for time-named declarations.
        if (!isTimeName(name)) return

        // Declarations typed with anything outside PRIMITIVE_TYPES, including Instant and
        // Duration, stop here.
        val primitiveName = declaration.primitiveTypeName() ?: return
        if (isExempt(declaration)) return

        report(
            Finding(
                entity = Entity.from(declaration),
                message = "'$name' is a time value typed $primitiveName: " +
                    "use kotlin.time.Instant for a moment or kotlin.time.Duration for an interval."
            )
        )
    }

    override fun visitProperty(property: KtProperty) {
        super.visitProperty(property)
        check(property)
    }

    override fun visitParameter(parameter: KtParameter) {
        super.visitParameter(parameter)
        // A primary-constructor `val` is a KtParameter, not a KtProperty, so it is checked here
        // and only once.
        check(parameter)
    }

    private companion object {

        /** The raw primitives whose values cannot say what they measure. */
        @JvmField
        val PRIMITIVE_TYPES = setOf("Long", "Int", "String", "Double", "Float")

        /**
         * The words that mark a name as a time: a moment, a waiting period, or some other
         * relative-time concept.
         */
        @JvmField
        val TIME_WORDS = setOf(
            "cooldown",
            "date",
            "delay",
            "duration",
            "interval",
            "time",
            "timeout",
            "timestamp"
        )

        /**
         * Unit words that mark a name as a time when they end it after another word
         * (`createdAt`, `apiTimeoutMs`).
         */
        @JvmField
        val TIME_UNITS = setOf(
            "at",
            "days",
            "hours",
            "millis",
            "minutes",
            "ms",
            "nanos",
            "seconds",
            "secs"
        )

        /**
         * Splits names at `_` runs, at lower- or digit-to-upper transitions, and before the
         * last capital of an acronym.
         */
        @JvmField
        val WORD_BOUNDARY =
            Regex("""_+|(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])""")

        /** The Kotlin integer literal forms: decimal, hex and binary, with optional unsigned and Long suffixes. */
        @JvmField
        val INTEGER_LITERAL =
            Regex("""(0[xX][0-9a-fA-F_]+|0[bB][01_]+|[0-9_]+)[uU]?[lL]?""")

        /** The Kotlin float literal forms. */
        @JvmField
        val FLOAT_LITERAL =
            Regex("""[0-9_]*\.?[0-9_]+([eE][+-]?[0-9_]+)?[fF]?""")

        const val SERIALIZABLE = "Serializable"

        const val DESCRIPTION =
            "Moments are kotlin.time.Instant and intervals kotlin.time.Duration, never primitives."
    }
}
