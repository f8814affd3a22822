package ru.selvinia.klibs.rules.detekt.naming

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.psi.KtNamedFunction
import kotlin.jvm.JvmField

/**
 * Test names follow `GIVEN_<state>_WHEN_<action>_THEN_<outcome>`.
 *
 * - A backtick function name separates words by spaces; a test uses a valid Kotlin identifier.
 * - The segments encode state, action, and outcome in snake_case, such as
 *   `GIVEN_retry_strategy_WHEN_receiving_78_THEN_delays_1_hour`.
 * - A test reads as a sentence in a test report: GIVEN <state>, WHEN <action>, THEN <outcome>.
 */
class TestFunctionName(config: Config) :
    Rule(config, DESCRIPTION) {

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        // Functions without a `Test` annotation are never checked.
        if (!function.hasAnnotation(TEST_ANNOTATION)) return
        val name = function.name ?: return
        // `matches` needs the whole name to fit. Segments take only lowercase letters and digits,
        // so `GIVEN_a_WHEN_b_THEN_c` passes. `GIVEN_A_WHEN_b_THEN_c`, double underscores, and
        // backtick names with spaces fail.
        if (TEST_NAME.matches(name)) return
        report(
            Finding(
                Entity.from(function),
                "Rename '$name' to GIVEN_<state>_WHEN_<action>_THEN_<outcome> in snake_case.",
            ),
        )
    }

    private companion object {
        const val TEST_ANNOTATION = "Test"

        @JvmField
        val TEST_NAME = Regex("GIVEN(_[a-z0-9]+)+_WHEN(_[a-z0-9]+)+_THEN(_[a-z0-9]+)+")
        const val DESCRIPTION = "Test names follow GIVEN_<state>_WHEN_<action>_THEN_<outcome>."
    }
}
