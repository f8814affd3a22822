/*
 * Reports `@Test` functions that call `runTest` anywhere in their body but do not both declare a
 * `TestResult` return type and end their block body with `return runTest { … }`.
 * `visitNamedFunction` filters by annotation, scans every descendant call through `isRunTest`,
 * then checks the declared type and `returnsRunTest`. Both checks compare source text only, not
 * resolved symbols.
 */
package ru.selvinia.klibs.rules.testing.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtReturnExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * A `@Test` function that calls `runTest` must declare `TestResult` as its
 * return type and end with `return runTest { … }`, since a test on JS must
 * return what `runTest` returns.
 *
 * ```kotlin
 * @Test
 * fun load(): TestResult {
 *     return runTest { repository.load() }
 * }
 * ```
 *
 */
class RunTestResult(config: Config) : Rule(config = config, description = DESCRIPTION) {

    private fun isRunTest(expression: KtExpression?): Boolean {
        return (expression as? KtCallExpression)?.calleeExpression?.text == RUN_TEST
    }

    private fun returnsRunTest(function: KtNamedFunction): Boolean {
        // An expression body such as `= runTest { … }` is not a block, so it yields false and gets
        // reported.
        val body = function.bodyExpression as? KtBlockExpression ?: return false
        // Only the final statement counts: `return runTest { … }` followed by any other statement
        // fails.
        val lastReturn = body.statements.lastOrNull() as? KtReturnExpression ?: return false
        return isRunTest(lastReturn.returnedExpression)
    }

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        if (!function.hasAnnotation(TEST_ANNOTATION)) return
        val body = function.bodyExpression ?: return
        val callsRunTest = body.collectDescendantsOfType<KtCallExpression>().any(::isRunTest)
        if (!callsRunTest) return
        // A declared `kotlinx.coroutines.test.TestResult` reduces to `TestResult` and passes; no
        // declared type gives null, which never matches.
        if (function.typeReference?.text?.substringAfterLast('.') == TEST_RESULT && returnsRunTest(function)) return

        report(
            Finding(
                Entity.atName(function),
                "Return $RUN_TEST from '${function.name}': declare ': $TEST_RESULT' and write " +
                    "'return $RUN_TEST { … }', since a test on JS must return what $RUN_TEST returns.",
            ),
        )
    }

    private companion object {
        const val TEST_ANNOTATION = "Test"
        const val RUN_TEST = "runTest"
        const val TEST_RESULT = "TestResult"
        const val DESCRIPTION = "A coroutine test returns runTest as its TestResult."
    }
}
