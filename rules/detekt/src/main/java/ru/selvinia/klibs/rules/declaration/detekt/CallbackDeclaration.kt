package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFunctionType
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import ru.selvinia.klibs.rules.detekt.util.isTestSource

/**
 * No callback is declared: a suspending function when the caller awaits a result, a `Flow` for events.
 *
 * - A function-typed parameter or non-local property named `on<Event>` is reported, unless it is an
 *   `override`, a parameter of a `Composable` function or a parameter of a `Modifier` extension.
 * - A `…Listener`/`…Callback` interface is reported. A `fun interface On<Event>Callback` is a Decompose
 *   component output: it is reported only when declared at the top level, to nest it beside its component.
 *
 * Test sources are skipped.
 */
class CallbackDeclaration(config: Config) : Rule(config, DESCRIPTION) {

    private fun KtCallableDeclaration.isFunctionTyped(): Boolean {
        val typeRef = typeReference?.typeElement
        // One nullable layer is peeled, so `(() -> Unit)?` counts as function-typed.
        val type = (typeRef as? KtNullableType)?.innerType ?: typeRef
        return type is KtFunctionType
    }

    /**
     * A **function-typed** value whose name shapes as an event callback (`on<Event>`). Test code and
     * an `override` are skipped.
     */
    private fun KtCallableDeclaration.isCallbackValue(): Boolean {
        if (containingKtFile.isTestSource()) return false
        if (hasModifier(KtTokens.OVERRIDE_KEYWORD)) return false
        // Full match: `onClick` and `onItem2` match; `on`, `one` and `onclick` do not. A nameless
        // declaration matches nothing.
        return name.orEmpty().matches(CALLBACK_NAME) && isFunctionTyped()
    }

    private fun KtCallableDeclaration.reportValue() {
        report(
            Finding(
                Entity.atName(this),
                "Review the callback '$name': use a suspend function for a result or a Flow for events. " +
                    "Caller-owned lifecycle hooks and scoped platform bridges may be valid exceptions.",
            ),
        )
    }

    override fun visitParameter(parameter: KtParameter) {
        super.visitParameter(parameter)
        if (!parameter.isCallbackValue()) return
        // A constructor or lambda parameter has no named owner function, so neither exemption
        // below applies and it is reported.
        val fn = parameter.ownerFunction as? KtNamedFunction
        // Parameters of a Composable function are exempt.
        if (fn?.hasAnnotation(COMPOSABLE) == true) return
        // Parameters of a Modifier extension are exempt.
        if (fn?.receiverTypeReference?.text == MODIFIER) return
        parameter.reportValue()
    }

    override fun visitProperty(property: KtProperty) {
        super.visitProperty(property)
        // Local properties are never reported, even when function-typed.
        if (!property.isLocal && property.isCallbackValue()) property.reportValue()
    }

    override fun visitClass(klass: KtClass) {
        super.visitClass(klass)
        // Only interfaces are checked; an abstract class named `…Listener` passes.
        if (!klass.isInterface() || klass.containingKtFile.isTestSource()) return
        val name = klass.name.orEmpty()
        // It must be a `fun interface` named `On<Event>Callback`. The same name without `fun` is
        // treated as a plain callback interface.
        val decomposeOutput = klass.hasModifier(KtTokens.FUN_KEYWORD) &&
            name.matches(OUTPUT_CALLBACK_NAME)
        // A nested output is allowed. A top-level one gets only the nesting finding, and the
        // return stops a second callback finding.
        if (decomposeOutput && klass.isTopLevel()) {
            report(
                Finding(
                    Entity.atName(klass),
                    "Nest '$name' in the type of the component the parent sees, its interface when it has " +
                        "one: a component's outputs are declared beside it, one fun interface per event.",
                ),
            )
            return
        }
        // Any `…Listener` interface is reported. A `…Callback` one is reported only when it is not
        // a Decompose output, so a nested output passes.
        val isCallback = name.endsWith(LISTENER_SUFFIX) ||
            (name.endsWith(CALLBACK_SUFFIX) && !decomposeOutput)
        if (isCallback) {
            report(
                Finding(
                    Entity.atName(klass),
                    "Replace the interface '$name' with a Flow of a sealed event type from model; a " +
                        "listener stays only when the producer must wait for its handlers, run them in " +
                        "order or read their result.",
                ),
            )
        }
    }

    private companion object {
        const val COMPOSABLE = "Composable"
        const val MODIFIER = "Modifier"
        const val LISTENER_SUFFIX = "Listener"
        const val CALLBACK_SUFFIX = "Callback"

        @JvmField
        val CALLBACK_NAME = Regex("""on[A-Z]\w*""")

        /**
         * A Decompose node output: a `fun interface On<Event>Callback` of the owning component.
         */
        @JvmField
        val OUTPUT_CALLBACK_NAME = Regex("""On[A-Z]\w*Callback""")
        const val DESCRIPTION = "The project declares no callback: a suspend function for a result, a Flow for events."
    }
}
