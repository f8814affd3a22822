package ru.selvinia.klibs.rules.time.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.parentsWithSelf
import ru.selvinia.klibs.rules.detekt.util.isTestSource

/**
 * A class takes the Clock through its constructor; only a DI module passes `Clock.System`.
 *
 * Compliant:
 * ```
 * val clock: Clock
 * ```
 *
 * Report:
 * ```
 * val clock = Clock.System
 *
 * val instant = Clock.System.now()
 * ```
 */
class ClockSystemOutsideDi(config: Config) : Rule(config, DESCRIPTION) {

    override fun visitDotQualifiedExpression(expression: KtDotQualifiedExpression) {
        super.visitDotQualifiedExpression(expression)
        val receiver = expression.receiverExpression.text
        // Matches on raw receiver text, so only "Clock" or "kotlin.time.Clock" qualify; an import
        // alias or any other qualifier slips past.
        if (receiver != CLOCK && receiver != QUALIFIED_CLOCK) return
        // For `Clock.System.now()` the outer receiver text is "Clock.System", so only the inner
        // `Clock.System` node (reached through the super call) is reported, once.
        if (expression.selectorExpression?.text != SYSTEM) return

        val file = expression.containingKtFile
        if (file.isTestSource()) return
        // The DI module is where the real clock is allowed to enter the graph.
        val inDi = file.packageFqName.pathSegments()
            .any { segment -> segment.asString() == DI_SEGMENT }
        // Functions annotated with a Preview annotation are exempt.
        if (inDi || expression.isInPreview()) return

        report(
            Finding(
                Entity.from(expression),
                "Take a Clock through the constructor instead of reading Clock.System here: " +
                    "the DI module passes Clock.System.",
            ),
        )
    }

    /**
     * Checks every enclosing named function, so a lambda or local function nested inside an
     * annotated function is exempt too.
     */
    private fun KtDotQualifiedExpression.isInPreview(): Boolean = parentsWithSelf
        .filterIsInstance<KtNamedFunction>()
        .any { function ->
            function.annotationEntries.any { annotation ->
                annotation.shortName?.asString().orEmpty().contains(PREVIEW)
            }
        }

    private companion object {
        const val CLOCK = "Clock"
        const val QUALIFIED_CLOCK = "kotlin.time.Clock"
        const val SYSTEM = "System"
        /**
         * A package segment must equal "di" exactly: `app.di.modules` is exempt, `app.dimodule` is
         * not.
         */
        const val DI_SEGMENT = "di"
        const val PREVIEW = "Preview"
        const val DESCRIPTION =
            "A class takes the Clock through its constructor; only a DI module passes Clock.System."
    }
}
