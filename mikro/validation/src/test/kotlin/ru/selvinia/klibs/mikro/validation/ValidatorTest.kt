/*
 * Checks DefaultValidator, built from an ordered list of rules, and MailValidator on sample
 * inputs.
 */
package ru.selvinia.klibs.mikro.validation

import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.mikro.validation.ValidatorResult.Failure
import ru.selvinia.klibs.mikro.validation.ValidatorResult.Success

class ValidatorTest {
    @Test
    fun defaultValidatorGivesTheFirstFailingRulesViolation() {
        val validator = DefaultValidator<Int, String> {
            validate({ "odd $it" }) { it % 2 == 0 }
            validate("negative") { it >= 0 }
            validate({ "big $it" }) { it < 10 }
        }
        // Rules run in declared order and the first failure wins. -4 is even but negative, so the
        // second rule fails. 15 fails the first rule. 12 passes two rules and fails the third.
        assertEquals(
            listOf(Failure("negative"), Failure("odd 15"), Failure("big 12"), Success),
            listOf(-4, 15, 12, 4).map(validator::validate),
        )
        // A validator with no rules accepts any value.
        assertEquals(Success, DefaultValidator<Int, String> {}.validate(1))
    }

    @Test
    fun mailValidatorWantsAnAtSymbol() {
        assertEquals(
            listOf(Success, Failure("Not contains @ symbol")),
            listOf("a@b", "ab").map(MailValidator()::validate),
        )
    }
}
