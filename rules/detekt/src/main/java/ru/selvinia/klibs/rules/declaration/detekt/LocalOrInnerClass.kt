package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClass

/**
 * A class is never declared inside a function body and is never an inner class.
 *
 * ```kotlin
 * // Bad
 * fun render() {
 *     class Row
 *     listOf(Row())
 * }
 * class Holder {
 *     inner class Row
 * }
 *
 * // Good
 * class Row
 * fun render() = listOf(Row())
 * ```
 */
public class LocalOrInnerClass(config: Config) : Rule(config, DESCRIPTION) {

    /**
     * super runs first so classes nested inside this one are still visited. The two checks are
     * independent, so one class can receive two findings.
     */
    override fun visitClass(klass: KtClass) {
        super.visitClass(klass)
        if (klass.isLocal) {
            report(Finding(entity = Entity.from(klass), message = "Move '${klass.name}' out of the function body."))
        }
        // Only an explicit inner modifier counts; a nested class without it is the form the
        // message asks for.
        if (klass.hasModifier(KtTokens.INNER_KEYWORD)) {
            report(
                Finding(
                    entity = Entity.from(klass),
                    message =
                    "Make '${klass.name}' a nested class that receives what it needs through its constructor."
                )
            )
        }
    }

    private companion object {
        const val DESCRIPTION: String = "A class is never declared inside a function body and is never an inner class."
    }
}
