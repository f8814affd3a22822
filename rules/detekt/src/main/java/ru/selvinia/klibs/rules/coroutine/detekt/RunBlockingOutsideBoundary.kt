/*
 * Reports each call whose callee text is runBlocking, unless the file is a test source, lies in a
 * package matched by the technology words, or the call is inside a top-level function named main.
 * Matching is by text, so runBlocking imported under an alias is not reported.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.api.config
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.parents
import ru.selvinia.klibs.rules.detekt.util.isInTechnologyPackage
import ru.selvinia.klibs.rules.detekt.util.isTestSource
import ru.selvinia.klibs.rules.detekt.util.projectTechnologyWords

/**
 * Разрешает `runBlocking` только в тестах, в top-level функции `main` и в пакетах,
 * помеченных словами из `technologyWords`.
 */
class RunBlockingOutsideBoundary(config: Config) : Rule(config, DESCRIPTION) {

    private val technologyWords by config(emptyList<String>())
    /**
     * This combines the rule's own technologyWords through projectTechnologyWords on first use,
     * then keeps the result for later calls.
     */
    private val allTechnologyWords by lazy {
        config.projectTechnologyWords(technologyWords)
    }

    /**
     * All ancestors are walked, so a call inside a lambda or a local function within a top-level
     * main still counts; a member function named main does not.
     */
    private fun isInMainFunction(call: KtCallExpression): Boolean =
        call.parents.filterIsInstance<KtNamedFunction>()
            .any { it.isTopLevel && it.name == MAIN_FUNCTION }

    override fun visitCallExpression(expression: KtCallExpression) {
        super.visitCallExpression(expression)

        // A qualified call such as kotlinx.coroutines.runBlocking { } still matches, because the
        // call expression's callee is the bare name.
        if (expression.calleeExpression?.text != RUN_BLOCKING) return

        val file = expression.containingKtFile
        if (file.isTestSource()) return
        if (file.isInTechnologyPackage(allTechnologyWords)) return
        if (isInMainFunction(expression)) return

        report(
            Finding(
                Entity.from(expression),
                "Make the caller suspend instead of calling runBlocking: " +
                    "it runs only in main and, inside a technology package, where the platform demands a blocking callback."
            )
        )
    }

    private companion object {
        const val RUN_BLOCKING = "runBlocking"
        const val MAIN_FUNCTION = "main"

        const val DESCRIPTION = "runBlocking appears only in main and in a technology package."
    }
}
