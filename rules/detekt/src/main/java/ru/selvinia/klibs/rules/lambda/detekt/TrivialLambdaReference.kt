package ru.selvinia.klibs.rules.lambda.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.singleFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaKotlinPropertySymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaLocalVariableSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedClassSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbolModality
import org.jetbrains.kotlin.analysis.api.symbols.KaSyntheticJavaPropertySymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaValueParameterSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaVariableSymbol
import org.jetbrains.kotlin.analysis.api.types.KaFunctionType
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import ru.selvinia.klibs.rules.detekt.util.findFittingReference
import ru.selvinia.klibs.rules.detekt.util.isSuspend

class TrivialLambdaReference(config: Config) :
    Rule(
        config = config,
        description = DESCRIPTION
    ),
    RequiresAnalysisApi {
    /**
     * [call] is null when the body only reads a property, as in { it.name }.
     */
    private class Reference(val text: String, val call: KtCallExpression?)

    /** Short names of functions declared in this file. Resolving a reference to an overloaded
     *  function can be ambiguous, so those are conservatively skipped. */
    private var functionCounts: Map<String, Int> = emptyMap()

    /**
     * A lambda assigned to a property or passed as a named argument may have no parameters and
     * still be checked.
     */
    private fun isCallback(lambda: KtLambdaExpression): Boolean {
        val parent = lambda.parent
        return parent is KtProperty ||
            (parent is KtValueArgument && parent.getArgumentName() != null)
    }

    private fun passesParameters(call: KtCallExpression, names: List<String>): Boolean {
        // Don't match calls with trailing lambda arguments or explicit type arguments.
        if (call.lambdaArguments.isNotEmpty() || call.typeArgumentList != null) return false
        val arguments = call.valueArguments
        if (arguments.any { it.getArgumentName() != null || it.getSpreadElement() != null }) return false
        // Any argument that is not a plain name maps to null and never equals a parameter name.
        // With an empty [names], only a call with no arguments matches.
        val passed = arguments.map { (it.getArgumentExpression() as? KtNameReferenceExpression)?.getReferencedName() }
        return passed == names
    }

    /** True if [receiver] refers to a class, a value parameter or a non-delegated `val`. */
    private fun isStableReceiver(receiver: KtNameReferenceExpression): Boolean = analyze(receiver) {
        // An unresolved receiver falls into the else branch and is not stable.
        when (val symbol = receiver.mainReference.resolveToSymbol()) {
            is KaNamedClassSymbol -> true

            is KaValueParameterSymbol -> true

            // Delegated properties may run arbitrary code on access.
            is KaLocalVariableSymbol -> symbol.isVal && (symbol.psi as? KtProperty)?.hasDelegate() == false

            // Only final, non-extension `val`s with a default getter that are constructor
            // parameters or non-delegated properties.
            is KaKotlinPropertySymbol -> symbol.isVal &&
                symbol.modality == KaSymbolModality.FINAL &&
                !symbol.isExtension &&
                symbol.getter?.isNotDefault == false &&
                (symbol.psi is KtParameter || (symbol.psi as? KtProperty)?.hasDelegate() == false)

            else -> false
        }
    }

    // Matches a single-expression body whose receiver is a plain name:
    //   { it.name }                  -->  <Type>::name
    //   { a, b -> a.compare(b) }     -->  <Type>::compare
    //   { x -> owner.accept(x) }     -->  owner::accept
    private fun findQualifiedReference(body: KtDotQualifiedExpression, names: List<String>): Reference? {
        val receiver = (body.receiverExpression as? KtNameReferenceExpression) ?: return null
        val receiverName = receiver.getReferencedName()
        val selector = body.selectorExpression
        val callee = (selector as? KtCallExpression)?.calleeExpression?.text
        return when {
            // The receiver is the first lambda parameter.
            receiverName == names.firstOrNull() -> when {
                // { it.name }: only resolved properties that are not synthetic Java properties.
                selector is KtNameReferenceExpression && names.size == 1 -> {
                    val isResolvedKotlinProperty = analyze(selector) {
                        val symbol = selector.mainReference.resolveToSymbol()
                        symbol != null && symbol !is KaSyntheticJavaPropertySymbol
                    }
                    if (isResolvedKotlinProperty) Reference("<Type>::${selector.getReferencedName()}", null) else null
                }
                // { a, b -> a.compare(b) }
                selector is KtCallExpression && passesParameters(selector, names.drop(1)) ->
                    Reference("<Type>::$callee", selector)
                else -> null
            }
            // { x -> owner.accept(x) }
            receiverName !in names && selector is KtCallExpression -> {
                when {
                    !passesParameters(selector, names) -> return null
                    // A bound reference such as owner::accept evaluates its receiver once, when
                    // the reference is created, while the lambda reads it on every call, so only
                    // receivers that cannot change between calls are accepted.
                    !isStableReceiver(receiver) -> return null
                    // Result's factory functions are suggested as imported top-level references.
                    receiverName == RESULT -> Reference("::$callee (import kotlin.Result.Companion.$callee)", selector)
                    else -> Reference("$receiverName::$callee", selector)
                }
            }
            else -> null
        }
    }

    private fun findReference(body: KtExpression, names: List<String>): Reference? = when (body) {
        is KtDotQualifiedExpression -> findQualifiedReference(body, names)
        is KtCallExpression -> when {
            // A parameterless body such as { foo() } is never reported as ::foo.
            names.isEmpty() || !passesParameters(body, names) -> null
            else -> (body.calleeExpression as? KtNameReferenceExpression)?.let { callee ->
                // { format(it) } might invoke a function held in a variable or property; only functions are reported.
                val isVariable = analyze(callee) {
                    callee.mainReference.resolveToSymbol() is KaVariableSymbol
                }
                if (isVariable) null else Reference("::${body.calleeExpression?.text}", body)
            }
        }
        else -> null
    }

    private fun isAmbiguous(call: KtCallExpression?): Boolean {
        val callee = call?.calleeExpression?.text ?: return false
        // For example, two `fun format` declarations in the file give a count of 2, so any call
        // named format is skipped.
        return (functionCounts[callee] ?: 0) > 1
    }

    /** True if [call] resolves to an extension function declared inside a class. */
    private fun isMemberExtension(call: KtCallExpression?): Boolean {
        if (call == null) return false
        return analyze(call) {
            val symbol = call.resolveToCall()?.singleFunctionCallOrNull()?.symbol
                as? KaFunctionSymbol ?: return@analyze false
            symbol.isExtension && symbol.callableId?.classId != null
        }
    }

    /** True if [call] passes one argument per value parameter of the resolved function and
     *  none of those parameters is a `vararg`. */
    private fun hasCompatibleArity(call: KtCallExpression?): Boolean {
        // A null call is a property read, which has no arity to check.
        if (call == null) return true
        return analyze(call) {
            val symbol = call.resolveToCall()?.singleFunctionCallOrNull()?.symbol
                // An unresolved or ambiguous call counts as incompatible, so nothing is reported.
                as? KaFunctionSymbol ?: return@analyze false
            // For example, fun f(a: Int, b: Int = 1) called as f(x) has 2 parameters and 1
            // argument, so it is rejected.
            symbol.valueParameters.size == call.valueArguments.size &&
                symbol.valueParameters.none { it.isVararg }
        }
    }

    /** True if [call] resolves to a suspend function but the lambda's expected type is not a
     *  suspend function type. */
    private fun mayBeSuspend(lambda: KtLambdaExpression, call: KtCallExpression?): Boolean {
        if (call == null) return false
        val isSuspend = analyze(call) {
            val symbol = call.resolveToCall()?.singleFunctionCallOrNull()?.symbol
            symbol is KaNamedFunctionSymbol && symbol.isSuspend
        }
        if (!isSuspend) return false
        // A missing or non-function expected type also counts as non-suspend, so the lambda is
        // kept.
        return analyze(lambda) {
            (lambda.expectedType as? KaFunctionType)?.isSuspend != true
        }
    }

    override fun visitKtFile(file: KtFile) {
        // This counts every named function in the file, including members and local functions, by
        // short name; anonymous functions have no name and are dropped.
        functionCounts = file.collectDescendantsOfType<KtNamedFunction>()
            .mapNotNull { it.name }
            .groupingBy { it }
            .eachCount()
        // The counts are rebuilt before the file's children are visited, so every lambda in this
        // file sees this file's counts.
        super.visitKtFile(file)
    }

    override fun visitLambdaExpression(lambdaExpression: KtLambdaExpression) {
        // Children are visited first, so nested lambdas are checked even when this one returns
        // early below.
        super.visitLambdaExpression(lambdaExpression)
        val parameters = lambdaExpression.valueParameters
        // Destructured parameters have no single name to pass on.
        if (parameters.any { it.destructuringDeclaration != null }) return
        // With no parameter written, the implicit it, if the lambda has one, is the name passed on.
        val names = parameters.mapNotNull { it.name }.ifEmpty {
            analyze(lambdaExpression) { lambdaExpression.functionLiteral.symbol.valueParameters.map { it.name.asString() } }
        }
        if (names.isEmpty() && !isCallback(lambdaExpression)) return
        // Only a body of exactly one statement can be a reference; an empty body is skipped.
        val body = lambdaExpression.bodyExpression?.statements?.singleOrNull() ?: return
        val reference = findReference(body, names) ?: return
        if (isAmbiguous(reference.call)) return
        if (!hasCompatibleArity(reference.call)) return
        if (mayBeSuspend(lambdaExpression, reference.call)) return
        if (isMemberExtension(reference.call)) return
        // Suspend lambdas that only read a property are kept.
        if (reference.call == null && lambdaExpression.isSuspend()) return
        // A null result means no reference form fits, and nothing is reported.
        val text = lambdaExpression.findFittingReference(reference.text, reference.call) ?: return
        report(
            Finding(
                Entity.from(lambdaExpression),
                "Replace the lambda with the function reference $text: the lambda only passes its parameters on."
            )
        )
    }

    private companion object {
        const val RESULT = "Result"
        const val DESCRIPTION = "A lambda that only passes its parameters to one function is a function reference."
    }
}
