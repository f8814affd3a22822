package ru.selvinia.klibs.rules.naming.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject

/**
 * No `Validator` or `Factory` classes. A validator duplicates a model invariant next to the type;
 * validate the input at the entry point and guard the invariant in the value object or in the
 * aggregate's rules. Dependencies are constructed in `di/`, and a factory with a rule is a
 * top-level `create<Aggregate>()` in `util/`. A creation port stays valid: a `fun interface ...Factory`.
 * A class whose name repeats one of its supertypes is skipped.
 *
 * It also covers suffixes that name a role without a kind: `WarmUp` in `warmup/`,
 * `Migration` in `migration/`, `ViewModel` in `viewmodel/`.
 */
// <docs>
class RolelessClassName(
    config: Config,
) : Rule(
    config = config,
    description = DESCRIPTION,
) {
    private fun isFunInterface(declaration: KtClassOrObject): Boolean =
        declaration is KtClass && declaration.isInterface() && declaration.hasModifier(KtTokens.FUN_KEYWORD)

    private fun repeatsSupertype(
        declaration: KtClassOrObject,
        name: String,
    ): Boolean =
        declaration.superTypeListEntries.any { entry ->
            entry.typeReference?.text.orEmpty().substringBefore('<').substringAfterLast('.') == name
        }

    private fun findMessage(
        declaration: KtClassOrObject,
        name: String,
        segments: List<String>,
    ): String? {
        // Checks run in order, Validator, then Factory, then the kind map, and only the first
        // match is reported.
        if (name.endsWith(VALIDATOR)) {
            return "Remove '$name': a validator duplicates a model invariant; validate the " +
                "input at the entry point, guard the invariant in the value object or the aggregate's rules in util."
        }
        if (name.endsWith(FACTORY) && !isFunInterface(declaration)) {
            return "Remove '$name': dependencies are constructed in di/, and a factory with a " +
                "rule is a top-level create<Aggregate>() in util."
        }
        // The first map entry whose suffix ends the name wins. Its kind may be any package
        // segment, not only the last.
        return KIND_BY_SUFFIX.entries.firstOrNull { name.endsWith(it.key) }?.let { (suffix, kind) ->
            if (kind !in segments) "Move '$name' to a '$kind' package: the $suffix suffix names that kind." else null
        }
    }

    override fun visitClassOrObject(classOrObject: KtClassOrObject) {
        super.visitClassOrObject(classOrObject)
        val name = classOrObject.name ?: return
        // This skip runs before every check, so a `Validator` or `Factory` that repeats its
        // supertype is not reported either.
        if (repeatsSupertype(classOrObject, name)) return
        val segments = classOrObject.containingKtFile.packageFqName.pathSegments().map { it.asString() }
        val message = findMessage(classOrObject, name, segments) ?: return
        // `atName` puts the finding on the name, not the whole declaration.
        report(Finding(Entity.atName(classOrObject), message))
    }

    private companion object {
        const val VALIDATOR = "Validator"
        const val FACTORY = "Factory"
        val KIND_BY_SUFFIX =
            mapOf(
                "WarmUp" to "warmup",
                "Migration" to "migration",
                "ViewModel" to "viewmodel",
            )
        const val DESCRIPTION = "No Validator or Factory classes; WarmUp, Migration and ViewModel sit in their kinds."
    }
}
// </docs>
