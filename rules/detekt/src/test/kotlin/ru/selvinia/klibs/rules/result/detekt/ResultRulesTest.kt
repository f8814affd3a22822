/*
 * Runs the Result rules on snippets that create, chain and discard Result values. Each test sets
 * reported shapes against accepted ones and compares the exact messages.
 */
package ru.selvinia.klibs.rules.result.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class ResultRulesTest {

    @Test
    fun getOrThrowInMain() {
        val rule = GetOrThrowInMain(Config.empty)
        val code = "fun f() = runCatching { 1 }.getOrThrow()\nfun g(m: Map<String, Int>) = m.getOrThrow(\"k\")"
        // Only the getOrThrow on the runCatching result is reported; the call on the Map receiver
        // passes.
        assertEquals(
            listOf(
                "Handle the failure with fold, getOrElse or onFailure instead of getOrThrow(); suppress this only " +
                    "where throwing is the intended contract, such as startup validation.",
            ),
            rule.messages(code),
        )
        // The same code under a jvmTest path gives no message, so the file path decides whether
        // the rule applies.
        assertEquals(emptyList(), rule.messages(code, "src/jvmTest/A.kt"))
    }

    @Test
    fun resultConsumption() {
        val findings = ResultConsumption(Config.empty).messages(
            """
            class Repository { fun save(): Result<Int> = runCatching { 0 } }
            fun f() {
                runCatching { 1 }
                runCatching { 2 }.onFailure { }
                runCatching { 3 }.also { }
                val r = runCatching { 4 }
                println(r)
                Repository().save()
            }
            """,
        )
        // Three messages are expected. The value stored in r and then printed is one of the uses
        // the rule must accept.
        assertEquals(
            List(3) { "Consume this Result: handle its success and failure instead of discarding it." },
            findings,
        )
    }

    @Test
    fun runCatchingCancellation() {
        val findings = RunCatchingCancellation(Config.empty).messages(
            """
            import kotlin.coroutines.cancellation.CancellationException
            fun <T> Result<T>.propagateCancellationException() = this
            fun launch(block: () -> Unit) = block()
            suspend fun save() = runCatching { 1 }
            suspend fun ok() = runCatching { 1 }.propagateCancellationException()
            suspend fun inline() = runCatching { 1 }.onFailure { e -> if (e is CancellationException) throw e }
            fun plain() = runCatching { 1 }
            fun start() = launch { listOf(1).map { n -> runCatching { n } } }
            """,
        )
        // save and the runCatching nested in map inside the lambda of the locally declared launch
        // are reported. ok, inline and the non-suspend plain pass. This message carries the inline
        // alternative because the default config is used.
        assertEquals(
            List(2) {
                "runCatching in coroutine code catches CancellationException: call .propagateCancellationException() " +
                    "right after it, or without mikro .onFailure { error -> if (error is CancellationException) throw error }."
            },
            findings,
        )
    }

    @Test
    fun throwInsideRunCatching() {
        val findings = ThrowInsideRunCatching(Config.empty).messages(
            """
            fun f(raw: String) = runCatching {
                if (raw.isEmpty()) throw IllegalArgumentException()
                fun local(): Int = throw IllegalStateException()
                raw.length
            }.mapCatching { n -> if (n < 0) throw IllegalStateException() else n }
            fun g(): Int = throw IllegalStateException()
            """,
        )
        // The runCatching block holds two throw expressions, one of them in a local function, yet
        // gets a single message. g's throw, outside any catching block, gives none.
        assertEquals(
            listOf("runCatching", "mapCatching").map {
                "Do not throw inside $it: return the value, and turn the failure into a domain error with fold after it."
            },
            findings,
        )
    }

    @Test
    fun tryCatchCancellation() {
        val findings = TryCatchCancellation(Config.empty).messages(
            """
            suspend fun load() {}
            suspend fun save() {
                try { load() } catch (e: Throwable) { println(e) }
            }
            suspend fun safe() {
                try { load() } catch (e: IllegalArgumentException) { println(e) }
            }
            """,
        )
        // Only the catch of Throwable in suspend code is reported; catching
        // IllegalArgumentException passes.
        assertEquals(
            listOf(
                "Rethrow CancellationException before handling the failure: this catch in suspend code also catches " +
                    "the cancellation and breaks structured concurrency; catch the exception you expect instead.",
            ),
            findings,
        )
    }
}
