/*
 * Detekt rule that inspects the trailing lambda of an awaitClose or invokeOnCancellation call
 * nested in a callbackFlow, channelFlow or suspendCancellableCoroutine lambda, called the bridge.
 * Each visited call is resolved through the Kotlin Analysis API to a fully qualified name and
 * matched against the companion's name sets. Inside the cleanup lambda it reports assignments
 * whose target traces back to a declaration outside the bridge's text range, and launch calls
 * whose extension receiver is the bridge's own scope. Local vals are followed through their
 * initializers, with a seen set to stop cycles.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.KaExplicitReceiverValue
import org.jetbrains.kotlin.analysis.api.resolution.KaImplicitReceiverValue
import org.jetbrains.kotlin.analysis.api.resolution.KaReceiverValue
import org.jetbrains.kotlin.analysis.api.resolution.KaSmartCastedReceiverValue
import org.jetbrains.kotlin.analysis.api.resolution.singleFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtArrayAccessExpression
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtThisExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import org.jetbrains.kotlin.psi.psiUtil.getStrictParentOfType
import org.jetbrains.kotlin.psi.psiUtil.parentsWithSelf

/**
 * The cleanup of a bridge removes only what it registered, synchronously.
 *
 * Inside an `awaitClose` or `invokeOnCancellation` block that belongs to a
 * `callbackFlow`, `channelFlow` or `suspendCancellableCoroutine`, this reports
 * assignments to declarations made outside the bridge, and `launch` calls made
 * on the bridge's own scope.
 */
internal class BridgeCleanup(config: Config) :
    Rule(config, description = DESCRIPTION),
    RequiresAnalysisApi {

    override fun visitCallExpression(expression: KtCallExpression) {
        // Children are visited before the early returns below, so cleanup calls nested inside
        // other expressions are still reached.
        super.visitCallExpression(expression)
        val calleeFqName = expression.functionId()
        if (calleeFqName !in CLEANUP_CALLS) return
        // A null name never passes the set check, so callName is set here; for the
        // invokeOnCancellation entry it is "invokeOnCancellation".
        val callName = calleeFqName?.substringAfterLast('.')
        // Only a trailing lambda is checked; a cleanup passed in parentheses or as a function
        // reference returns here.
        val cleanup = expression.lambdaArguments.firstOrNull()?.getLambdaExpression() ?: return
        // Walking outward, the first lambda whose nearest enclosing call resolves to a bridge is
        // taken, so with nested bridges the innermost one is the boundary.
        val bridge = expression.parentsWithSelf
            .filterIsInstance<KtLambdaExpression>()
            .firstOrNull { lambda ->
                lambda.getStrictParentOfType<KtCallExpression>()?.functionId() in BRIDGE_CALLS
            } ?: return

        cleanup.assignedOutside(bridge).forEach { assignment ->
            val assignedTo = assignment.left?.text
            report(
                Finding(
                    entity = Entity.from(assignment),
                    message = "Keep the $callName cleanup to what this bridge registered: it assigns " +
                        "'$assignedTo' declared outside it, which races with the next registration."
                )
            )
        }
        // Every call in the cleanup, nested lambdas included, is resolved, and only launches on
        // the bridge scope pass.
        cleanup.collectDescendantsOfType<KtCallExpression> { call ->
            call.launchesOnBridge(bridge)
        }.forEach { launch ->
            report(
                Finding(
                    entity = Entity.from(launch),
                    message = "Unregister synchronously in $callName: a launch there runs on the " +
                        "cancelled scope and dies silently; a suspending unregister runs on a scope " +
                        "the class owns."
                )
            )
        }
    }

    /**
     * Null when the call doesn't resolve to exactly one function call, for example in unresolved
     * code.
     */
    private fun KtCallExpression.functionId(): String? = analyze(this) {
        resolveToCall()?.singleFunctionCallOrNull()?.symbol
            ?.callableId
            ?.asSingleFqName()
            ?.asString()
    }

    private fun KtLambdaExpression.assignedOutside(
        bridge: KtLambdaExpression
    ): List<KtBinaryExpression> = collectDescendantsOfType<KtBinaryExpression> { assignment ->
        assignment.operationToken in KtTokens.ALL_ASSIGNMENTS
    }.filter { assignment ->
        val target = assignment.left ?: return@filter false
        // A bare target like `x = 1` is judged only by where x is declared. A qualified or indexed
        // target follows local vals: with `val m = outerMap`, `m[k] = v` finds m inside, then its
        // initializer outerMap outside, and is reported.
        target.isOutside(bridge, followAliases = target !is KtNameReferenceExpression, seen = emptySet())
    }

    private fun KtExpression.isOutside(
        bridge: KtLambdaExpression,
        followAliases: Boolean,
        seen: Set<KtProperty>
    ): Boolean {
        // Targets with no root name, such as call results, count as inside.
        val reference = rootReference() ?: return false
        val declaration = analyze(reference) { reference.mainReference.resolveToSymbol()?.psi }
        // Parameters of the bridge lambda or lambdas within it lie inside its range; those of the
        // enclosing function or constructor count as outside.
        if (declaration is KtParameter) return declaration.textRange !in bridge.textRange
        // Other declaration kinds, and properties already on the alias chain, stop here.
        if (declaration !is KtProperty || declaration in seen) return false
        if (declaration.textRange !in bridge.textRange) return true
        if (!followAliases) return false
        val initializer = declaration.initializer ?: return false
        return initializer.isOutside(bridge, followAliases = true, seen = seen + declaration)
    }

    /**
     * `a.b.c` and `a[i]` give a, `this.foo.bar` gives foo, anything else gives null.
     */
    private fun KtExpression.rootReference(): KtNameReferenceExpression? = when (this) {
        is KtNameReferenceExpression ->
            this
        is KtDotQualifiedExpression ->
            if (receiverExpression is KtThisExpression) {
                selectorExpression as? KtNameReferenceExpression
            } else {
                receiverExpression.rootReference()
            }
        is KtArrayAccessExpression -> arrayExpression?.rootReference()
        else -> null
    }

    private fun KtCallExpression.launchesOnBridge(bridge: KtLambdaExpression): Boolean = analyze(this) {
        val call = resolveToCall()?.singleFunctionCallOrNull() ?: return@analyze false
        // A launch with no extension receiver, or with one that isn't the bridge, returns false.
        call.symbol.callableId?.asSingleFqName()?.asString() == "kotlinx.coroutines.launch" &&
            call.extensionReceiver?.let { receiver -> receiver.isBridgeReceiver(bridge) } == true
    }

    private fun KaReceiverValue.isBridgeReceiver(bridge: KtLambdaExpression): Boolean = when (this) {
        is KaImplicitReceiverValue -> symbol.psi == bridge.functionLiteral
        is KaExplicitReceiverValue -> expression.isBridgeReference(bridge, seen = emptySet())
        is KaSmartCastedReceiverValue -> original.isBridgeReceiver(bridge)
    }

    private fun KtExpression.isBridgeReference(
        bridge: KtLambdaExpression,
        seen: Set<KtProperty>
    ): Boolean = when (this) {
        is KtThisExpression -> analyze(this) {
            val symbol = instanceReference.mainReference.resolveToSymbol()
            // Labelled or plain `this` may resolve to the literal or to its receiver parameter,
            // whose containing symbol is the literal, so both are compared.
            symbol?.psi == bridge.functionLiteral || symbol?.containingSymbol?.psi == bridge.functionLiteral
        }
        is KtNameReferenceExpression -> {
            // A val alias like `val scope = this` is followed through its initializer, and the
            // seen set ends cycles.
            val property = analyze(this) { mainReference.resolveToSymbol()?.psi } as? KtProperty
            property != null &&
                property !in seen &&
                property.initializer?.isBridgeReference(bridge, seen + property) == true
        }
        else -> false
    }

    private companion object {
        const val DESCRIPTION = "The cleanup of a bridge removes only what it registered, synchronously."
        /**
         * Compared against functionId output.
         */
        val CLEANUP_CALLS = setOf(
            "kotlinx.coroutines.channels.awaitClose",
            "kotlinx.coroutines.CancellableContinuation.invokeOnCancellation"
        )
        val BRIDGE_CALLS = setOf(
            "kotlinx.coroutines.flow.callbackFlow",
            "kotlinx.coroutines.flow.channelFlow",
            "kotlinx.coroutines.suspendCancellableCoroutine"
        )
    }
}
