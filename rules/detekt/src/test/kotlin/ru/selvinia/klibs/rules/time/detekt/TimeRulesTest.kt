/*
 * Runs the time rules on snippets that read time or hold it in primitives. Each test sets reported
 * shapes against accepted ones and compares the exact messages.
 */
package ru.selvinia.klibs.rules.time.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class TimeRulesTest {

    @Test
    fun clockSystemOutsideDi() {
        val findings = ClockSystemOutsideDi(Config.empty).messages(
            """
            package app.data

            object Clock { object System }
            annotation class Preview
            val clock = Clock.System
            @Preview fun preview() = Clock.System
            """,
        )
        // The snippet declares its own Clock object. The top-level val is reported, while the
        // @Preview function reading the same value passes.
        assertEquals(
            listOf(
                "Take a Clock through the constructor instead of reading Clock.System here: " +
                    "the DI module passes Clock.System.",
            ),
            findings,
        )
    }

    @Test
    fun durationOverloadCall() {
        val findings = DurationOverloadCall(Config.empty).messages(
            """
            import kotlin.time.Duration
            fun delay(ms: Long) {}
            fun f(timeout: Duration) {
                delay(timeout.inWholeMilliseconds)
                delay(timeout.inWholeSeconds.toInt().toLong())
                delay(5)
            }
            """,
        )
        // Both conversions are quoted in full, including the chained toInt().toLong(). delay(5),
        // given a literal, passes. delay is the local Long overload declared in the snippet.
        assertEquals(
            listOf("timeout.inWholeMilliseconds", "timeout.inWholeSeconds.toInt().toLong()").map {
                "Pass the Duration to delay instead of '$it': delay has a Duration overload."
            },
            findings,
        )
    }

    @Test
    fun systemTimeCall() {
        val findings = SystemTimeCall(Config.empty).messages(
            """
            val a = System.currentTimeMillis()
            val b = java.lang.System.nanoTime()
            val c = System.out
            """,
        )
        // currentTimeMillis and the fully qualified java.lang.System.nanoTime() are reported;
        // System.out passes.
        assertEquals(
            listOf(
                "Replace System.currentTimeMillis() with Clock.System.now() from kotlin.time, injected as a Clock " +
                    "where the code must be testable.",
                "Replace System.nanoTime() with TimeSource.Monotonic from kotlin.time to measure an elapsed time.",
            ),
            findings,
        )
    }

    @Test
    fun timeAsPrimitive() {
        val findings = TimeAsPrimitive(Config.empty).messages(
            """
            annotation class Serializable
            class A(val timeoutMillis: Long) {
                val createdAt = 10L
                val at = 1
                val delay: kotlin.time.Duration = kotlin.time.Duration.ZERO
            }
            @Serializable class B(val startTime: Long)
            """,
        )
        // timeoutMillis and createdAt are reported. The Int at, the Duration-typed delay and
        // startTime in the @Serializable class B pass.
        assertEquals(
            listOf("timeoutMillis", "createdAt").map {
                "'$it' is a time value typed Long: " +
                    "use kotlin.time.Instant for a moment or kotlin.time.Duration for an interval."
            },
            findings,
        )
    }
}
