/*
 * Reports every use of Kotlin's `Pair` and `Triple` as a detekt finding, through three PSI
 * visitors that each resolve code with the Analysis API: type references, constructor calls, and
 * `to` infix expressions. Each visitor resolves its node to a fully qualified class name, compares
 * it with `TUPLE_NAMES` (or `kotlin.Pair` for `to`), and passes the short name to `reportTuple`. A
 * `to` expression given directly as an argument to a standard map builder is skipped.
 */
package ru.selvinia.klibs.rules.tuple.detekt

import com.intellij.psi.util.PsiTreeUtil
import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.singleFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.analysis.api.symbols.KaClassLikeSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaConstructorSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaTypeAliasSymbol
import org.jetbrains.kotlin.analysis.api.types.KaErrorType
import org.jetbrains.kotlin.analysis.api.types.symbol
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtUserType
import org.jetbrains.kotlin.psi.KtValueArgument

/**
 * Typed data is a data class with named properties, never `Pair` or `Triple`
 *
 * <noncompliant>
 * val (id, username) = 1 to "owl"
 * </noncompliant>
 *
 * <compliant>
 * data class UserData(
 *     val id: Int,
 *     val username: String
 * )
 * val user = UserData(1, "owl")
 * </compliant>
 */
class AnonymousTuple(config: Config) : Rule(config, DESCRIPTION), RequiresAnalysisApi {

    private fun reportTuple(entity: Entity, name: String) {
        report(Finding(entity, "Replace $name with a data class whose properties are named."))
    }

    // `key to value` passed directly into a map builder call is a map entry, not a tuple
    private fun isBuilderEntry(expression: KtBinaryExpression): Boolean {
        // Only a pair written directly as an argument counts: in `mapOf(1 to "a")` the enclosing
        // call resolves to `kotlin.collections.mapOf` and is exempt, but `listOf(1 to "a")` or a
        // pair stored in a variable first is still reported.
        val call = (expression.parent as? KtValueArgument)?.let { argument ->
            PsiTreeUtil.getParentOfType(argument, KtCallExpression::class.java, true)
        } ?: return false
        // If the call cannot be resolved, the name is null, which is not in the set, so the pair
        // is reported.
        return analyze(call) {
            val callableId = call.resolveToCall()?.singleFunctionCallOrNull()
                ?.symbol?.callableId?.asSingleFqName()?.asString()
            callableId in MAP_BUILDERS
        }
    }

    /**
     * Catches declared types such as `val p: Pair<Int, String>`. Type aliases are expanded first,
     * so `typealias Point = Pair<Int, Int>` is reported as "Pair".
     */
    override fun visitUserType(type: KtUserType) {
        super.visitUserType(type)
        val classId = analyze(type) {
            val symbol = type.referenceExpression?.mainReference?.resolveToSymbol()
            val id = if (symbol is KaTypeAliasSymbol) {
                symbol.expandedType.symbol?.classId
            } else {
                (symbol as? KaClassLikeSymbol)?.classId
            }
            id?.asFqNameString()
        }
        // The short name comes from the qualified one: "kotlin.Triple" becomes "Triple".
        val name = classId?.takeIf { it in TUPLE_NAMES }?.substringAfterLast('.') ?: return
        reportTuple(Entity.from(type), name)
    }

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)
        val classId = analyze(expression) {
            val call = expression.resolveToCall()?.singleFunctionCallOrNull() ?: return@analyze null
            // Only constructor calls pass here; a regular function that returns a `Pair` is not
            // flagged by this visitor.
            call.symbol as? KaConstructorSymbol ?: return@analyze null
            expression.expressionType?.symbol?.classId?.asFqNameString()
        }
        val name = classId?.takeIf { it in TUPLE_NAMES }?.substringAfterLast('.') ?: return
        reportTuple(Entity.from(expression), name)
    }

    override fun visitBinaryExpression(expression: KtBinaryExpression) {
        super.visitBinaryExpression(expression)

        // This cheap text check on the operator name runs before any resolution work.
        if (expression.operationReference.getReferencedName() != TO) return
        if (isBuilderEntry(expression)) return

        val classId = analyze(expression) {
            val left = expression.left?.expressionType ?: return@analyze null
            val right = expression.right?.expressionType ?: return@analyze null
            // Skips expressions whose operands do not resolve, so broken code is not reported.
            if (left is KaErrorType || right is KaErrorType) return@analyze null

            expression.expressionType?.symbol?.classId?.asFqNameString()
        }
        // Only `kotlin.Pair` is accepted, since a user-defined infix `to` may return another type.
        if (classId != "kotlin.Pair") return

        reportTuple(Entity.from(expression), PAIR)
    }

    private companion object {
        const val TO = "to"
        const val PAIR = "Pair"

        @JvmField
        val TUPLE_NAMES: Set<String> = setOf("kotlin.Pair", "kotlin.Triple")

        @JvmField
        val MAP_BUILDERS: Set<String> = setOf(
            "kotlin.collections.mapOf",
            "kotlin.collections.mutableMapOf",
            "kotlin.collections.hashMapOf",
            "kotlin.collections.linkedMapOf",
            "kotlin.collections.sortedMapOf"
        )
        const val DESCRIPTION = "Typed data is a data class with named properties, never Pair or Triple."
    }
}
