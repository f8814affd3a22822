/*
 * Runs the testing rules on test snippets, where the file path given to messages decides whether a
 * file counts as test code.
 */
package ru.selvinia.klibs.rules.testing.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class TestingRulesTest {

    @Test
    fun runBlockingInTest() {
        val rule = RunBlockingInTest(Config.empty)
        val code = "fun t() = runBlocking { }"
        assertEquals(
            listOf(
                "Replace runBlocking with runTest from kotlinx.coroutines.test: it skips delays and reports " +
                    "coroutines that leak from the test.",
            ),
            rule.messages(code, "src/commonTest/kotlin/A.kt"),
        )
        // The same code under src/main gives no message.
        assertEquals(emptyList(), rule.messages(code, "src/main/kotlin/A.kt"))
    }

    @Test
    fun runTestResult() {
        val code = """
            @Test fun a() = runTest { }
            @Test fun b(): TestResult { return runTest { } }
            @Test fun c() { }
        """
        // Only a, an expression body that returns runTest without a declared TestResult, is
        // reported. b declares it, and c does not call runTest.
        assertEquals(
            listOf(
                "Return runTest from 'a': declare ': TestResult' and write 'return runTest { … }', since a test on " +
                    "JS must return what runTest returns.",
            ),
            RunTestResult(Config.empty).messages(code),
        )
    }
}
