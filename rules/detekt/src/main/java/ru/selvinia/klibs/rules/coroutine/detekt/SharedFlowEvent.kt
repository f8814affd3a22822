/*
 * Flags a member or top-level MutableSharedFlow built without a buffer that still receives tryEmit
 * calls in the same file. visitProperty finds the constructor call and asks hasBuffer about its
 * arguments. Only for unbuffered flows does it scan the file's text for tryEmit on that name. It
 * reports one finding per property, however many calls match.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

@Suppress("TooManyFunctions", "TooGenericExceptionCaught", "MagicNumber", "SwallowedException")
class SharedFlowEvent(config: Config) : Rule(
    config = config,
    description = DESCRIPTION
) {

    private fun sharedFlowConstructor(property: KtProperty): KtCallExpression? {
        // Only an initializer that is itself the call counts, so a package-prefixed constructor or
        // a chained call is a dot-qualified expression and yields null.
        val call = property.initializer as? KtCallExpression ?: return null
        return call.takeIf { it.calleeExpression?.text == MUTABLE_SHARED_FLOW }
    }

    private fun KtCallExpression.hasBuffer(): Boolean {
        val arguments = valueArguments
        val named = arguments.mapNotNull { it.getArgumentName()?.asName?.asString() }
        // A nonzero replay, named or as the first positional argument, buffers as much.
        val replay = arguments.firstOrNull { it.getArgumentName()?.asName?.asString() == REPLAY }
            ?: arguments.firstOrNull()?.takeIf { it.getArgumentName() == null }
        // A named extraBufferCapacity always counts. Once any argument is named and it is not that
        // one or replay, the call counts as unbuffered.
        return when {
            EXTRA_BUFFER_CAPACITY in named -> true
            // This compares source text, so only a literal 0 reads as no replay;
            // MutableSharedFlow(0, 1) skips this branch but is caught by the positional check
            // below.
            replay != null && replay.getArgumentExpression()?.text != "0" -> true
            // A bare second positional argument is the bufferCapacity.
            named.isEmpty() && arguments.size >= BUFFER_ARGUMENT_POSITION -> true
            else -> false
        }
    }

    private fun KtCallExpression.isTryEmitOn(name: String): Boolean {
        if (calleeExpression?.text != TRY_EMIT) return false
        val qualified = parent as? KtQualifiedExpression ?: return false
        if (qualified.selectorExpression != this) return false
        // Matching is by text alone, so a call on any receiver spelled the same way anywhere in
        // the file counts. A safe call (?.) also matches, since it is a qualified expression too.
        return qualified.receiverExpression.text in setOf(name, "this.$name")
    }

    override fun visitProperty(property: KtProperty) {
        // Calling super first keeps the walk going into nested declarations before any of the
        // early returns below.
        super.visitProperty(property)
        // Local variables are skipped, so only member and top-level properties are checked.
        if (property.isLocal) return
        val constructor = sharedFlowConstructor(property) ?: return
        val name = property.name ?: return
        if (constructor.hasBuffer()) return

        // The whole-file walk runs only for unbuffered flows, so its cost is paid just there.
        val emits = property.containingKtFile.collectDescendantsOfType<KtCallExpression> { call ->
            call.isTryEmitOn(name)
        }
        if (emits.isEmpty()) return

        report(
            Finding(
                Entity.atName(property),
                "Give '$name' an extraBufferCapacity: tryEmit on a MutableSharedFlow " +
                    "without a buffer drops every value."
            )
        )
    }

    private companion object {
        const val MUTABLE_SHARED_FLOW = "MutableSharedFlow"
        const val EXTRA_BUFFER_CAPACITY = "extraBufferCapacity"
        const val REPLAY = "replay"
        const val TRY_EMIT = "tryEmit"

        // MutableSharedFlow(replay, extraBufferCapacity, ...) — a bare second
        // positional argument is the bufferCapacity.
        const val BUFFER_ARGUMENT_POSITION = 2
        const val DESCRIPTION = "A SharedFlow fed by tryEmit has an explicit buffer."
    }
}
