/*
 * Checks that a file holding an actual declaration is named with a platform suffix; the second
 * argument of messages is the file name.
 */
package ru.selvinia.klibs.rules.multiplatform.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class MultiplatformRulesTest {

    @Test
    fun actualFileSuffix() {
        val rule = ActualFileSuffix(Config.empty)
        assertEquals(
            listOf(
                "Name the file of an actual declaration with its platform: Clock.<platform>.kt, such as " +
                    "Clock.android.kt or Clock.jvm.kt.",
            ),
            rule.messages("fun other() = 1\nactual fun now() = 1", "Clock.kt"),
        )
        // The suggested names in the message above are built from the file name Clock, not from
        // the function name now.
        assertEquals(emptyList(), rule.messages("actual fun now() = 1", "Clock.jvm.kt"))
    }
}
