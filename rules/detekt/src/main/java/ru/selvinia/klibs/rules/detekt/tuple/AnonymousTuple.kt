package ru.selvinia.klibs.rules.detekt.tuple

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtUserType

/**
 * A typed tuple is [Pair] or [Triple]; a command result or a row of data is a `data class` with named
 * properties. A [Pair]/[Triple] written as a type reference (parameter, return type, property, even a
 * generic argument) or built by a [Pair]/[Triple] constructor call is the problem. A KDoc
 * `[Pair]`/`[Triple]` tag is not flagged.
 */
class AnonymousTuple(config: Config) : Rule(
    config = config,
    description = DESCRIPTION
) {

    private fun reportTuple(entity: Entity, name: String) {
        report(
            Finding(
                entity = entity,
                message = "Replace $name with a data class whose properties are named."
            )
        )
    }

    /**
     * Every type reference reaches here, including generic arguments. `List<Pair<A, B>>` is
     * reported once and `Pair<Pair<A, B>, C>` twice.
     */
    override fun visitUserType(type: KtUserType) {
        super.visitUserType(type)
        val name = type.referencedName ?: return
        if (name !in TUPLE_NAMES) return
        reportTuple(Entity.from(type), name)
    }

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)
        // A qualified `kotlin.Pair(a, b)` still holds a call whose callee is the bare name, so it
        // is reported too.
        val callee = expression.calleeExpression as? KtNameReferenceExpression ?: return
        // Matching is by name without resolution, so any callee named Pair or Triple is reported.
        val name = callee.getReferencedName()
        if (name !in TUPLE_NAMES) return
        reportTuple(Entity.from(expression), name)
    }

    private companion object {
        @JvmField
        val TUPLE_NAMES = setOf("Pair", "Triple")
        const val DESCRIPTION = "Typed data is a data class with named properties, never Pair or Triple."
    }
}
