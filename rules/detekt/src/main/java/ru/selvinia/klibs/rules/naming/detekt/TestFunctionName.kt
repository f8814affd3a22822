/*
 * Reports each named function annotated with Test whose name does not fully match the
 * GIVEN/WHEN/THEN snake_case pattern, attaching the finding to that function.
 */
package ru.selvinia.klibs.rules.naming.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import kotlin.jvm.JvmField
import kotlin.text.Regex
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * Test functions must be named `GIVEN_<state>_WHEN_<action>_THEN_<outcome>` in snake_case.
 */
class TestFunctionName(config: Config) : Rule(config, DESCRIPTION) {

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        if (!function.hasAnnotation(TEST_ANNOTATION)) return
        val name = function.name ?: return
        // matches needs the whole name to fit, so GIVEN_empty_list_WHEN_add_THEN_size_is_one
        // passes. GIVEN_Empty_WHEN_x_THEN_y fails on the capital letter, and GIVEN_WHEN_x_THEN_y
        // fails because each part needs at least one lowercase segment.
        if (name.matches(TEST_NAME)) return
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
