package ru.selvinia.klibs.rules.detekt.time

import com.intellij.psi.util.PsiTreeUtil
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtUserType

/**
 * Moments are [kotlin.time.Instant]; intervals are [kotlin.time.Duration]. A time value — a function
 * parameter, a constructor parameter, or a property —
 * carried as a primitive ([Long], [Int], [String], [Double], [Float]) is the problem. Such a value
 * must be typed [Instant] for a moment or [Duration] for an interval. Plain `val` properties are
 * flagged like any other declaration; an `override` member and a `@Serializable` wire model are exempt,
 * since both pin to a signature the rule does not own.
 */
class TimeAsPrimitive(config: Config) : Rule(
    config = config,
    description = DESCRIPTION
) {

    /**
     * @param declaration the parameter or property declaration
     * @return the flagged primitive type name, or null when the declaration's type is not one of
     *   [PRIMITIVE_TYPES]
     */
    private fun primitiveTypeName(declaration: KtCallableDeclaration): String? {
        // A declaration with an inferred type has no type reference, so `val timeoutMs = 5L` is
        // never flagged.
        val typeElement = declaration.typeReference?.typeElement
        // A nullable type is unwrapped, so `Long?` is judged the same as `Long`.
        val userType = when (typeElement) {
            is KtNullableType -> typeElement.innerType as? KtUserType
            is KtUserType -> typeElement
            else -> null
        }
        // Only the simple name is compared, without type resolution, so a qualified `kotlin.Long`
        // also yields "Long".
        return userType?.referencedName?.takeIf { it in PRIMITIVE_TYPES }
    }

    /**
     * @param name the declaration's simple name
     * @return true when the name reads as a time value, by a time word or a trailing time suffix
     */
    private fun isTimeName(name: String) = TIME_WORD.matches(name) || TIME_SUFFIX.containsMatchIn(name)

    /**
     * @param declaration the parameter or property declaration
     * @return true when the declaration overrides an inherited member, which pins the signature
     */
    private fun isOverride(declaration: KtCallableDeclaration): Boolean {
        if (declaration.hasModifier(KtTokens.OVERRIDE_KEYWORD)) return true
        // A parameter of an overriding function takes its type from the inherited signature, so it
        // is exempt as well.
        return (declaration as? KtParameter)?.ownerFunction?.hasModifier(KtTokens.OVERRIDE_KEYWORD) == true
    }

    /**
     * @param declaration the property or constructor parameter declaration
     * @return true when a finding does not apply: the declaration overrides an inherited member, or
     *   it is declared in a `@Serializable` class whose wire format must stay a primitive
     */
    private fun isExempt(declaration: KtCallableDeclaration): Boolean {
        if (isOverride(declaration)) return true
        // Only the nearest enclosing class counts. A plain class nested in a `@Serializable` one
        // is still checked. A top-level declaration has no class and is never exempt.
        val declaringClass = PsiTreeUtil.getParentOfType(declaration, KtClassOrObject::class.java, true) ?: return false
        return declaringClass.hasAnnotation(SERIALIZABLE)
    }

    /**
     * @param declaration a parameter, constructor parameter, or property declaration
     */
    private fun check(declaration: KtCallableDeclaration) {
        val name = declaration.name ?: return
        // The name test runs first and rejects most declarations before the type check and the PSI
        // walk. "createdAt" and "timeoutMs" match by suffix and "Timeout" by whole word. "format"
        // and "stat" fail because suffixes are case-sensitive.
        if (!isTimeName(name)) return
        val typeName = primitiveTypeName(declaration) ?: return
        if (isExempt(declaration)) return
        report(
            Finding(
                entity = Entity.from(declaration),
                message = "'$name' is a time value typed $typeName: use kotlin.time.Instant for a moment or kotlin.time.Duration for an interval."
            )
        )
    }

    override fun visitProperty(property: KtProperty) {
        // Calling super keeps the traversal going, so declarations nested inside this one are
        // still visited.
        super.visitProperty(property)
        check(property)
    }

    override fun visitParameter(parameter: KtParameter) {
        super.visitParameter(parameter)
        check(parameter)
    }

    private companion object {
        const val SERIALIZABLE = "Serializable"

        @JvmField
        val PRIMITIVE_TYPES = setOf("Long", "Int", "String", "Double", "Float")

        // Case-insensitive match against the whole name.
        @JvmField
        val TIME_WORD = "(?i)timeout|delay|timestamp|duration|interval|cooldown|date|time".toRegex()

        // Case-sensitive suffix after a lowercase letter or digit, so "addedAt" matches but
        // "ApiStatusFormat" does not.
        @JvmField
        val TIME_SUFFIX = "[a-z0-9](At|Millis|Ms|Nanos|Seconds|Secs|Minutes|Hours|Days|Timestamp|Time|Date|Duration|Timeout|Delay|Interval|Cooldown)$".toRegex()
        const val DESCRIPTION =
            "Moments are kotlin.time.Instant and intervals kotlin.time.Duration, never primitives."
    }
}
