/*
 * Reports, as a detekt finding, each getOrThrow call with no arguments outside test sources. The
 * match is on the callee's text alone, with no type resolution, so any function named getOrThrow
 * and called without arguments is reported.
 */
package ru.selvinia.klibs.rules.result.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import ru.selvinia.klibs.rules.detekt.util.isTestSource

/**
 * Reports argument-less calls to [Result.getOrThrow] outside test sources.
 *
 * Code where throwing is the intended contract carries an `@Suppress`.
 */
class GetOrThrowInMain(config: Config) :
    Rule(
        config,
        DESCRIPTION
    ) {
    override fun visitCallExpression(expression: KtCallExpression) {
        // Calling super first lets the visitor descend into child calls, so a getOrThrow nested
        // inside another call's arguments is still checked.
        super.visitCallExpression(expression)
        if (expression.calleeExpression?.text != GET_OR_THROW) return
        // Value arguments include a trailing lambda, so getOrThrow { } is also skipped.
        if (expression.valueArguments.isNotEmpty()) return
        if (expression.containingKtFile.isTestSource()) return
        report(
            Finding(
                Entity.from(expression),
                "Handle the failure with fold, getOrElse or onFailure instead of getOrThrow(); " +
                    "suppress this only where throwing is the intended contract, such as startup validation."
            )
        )
    }

    private companion object {
        const val GET_OR_THROW = "getOrThrow"
        const val DESCRIPTION = "getOrThrow() is used only in tests and where throwing is the intended contract."
    }
}
