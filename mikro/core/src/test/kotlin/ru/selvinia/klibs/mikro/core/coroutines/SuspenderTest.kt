/*
 * Checks awaitNotSuspended under runTest's virtual clock. When the flag is clear, it returns with
 * no time passing. When the flag is set, it keeps waiting in steps of the given duration until the
 * flag clears.
 */
package ru.selvinia.klibs.mikro.core.coroutines

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest

class SuspenderTest {
    @Test
    fun awaitNotSuspendedReturnsOnceNotSuspended() = runTest {
        var suspended = false
        val suspender = object : Suspender {
            override val isSuspended get() = suspended
        }
        suspender.awaitNotSuspended(10.milliseconds)
        assertEquals(0, testScheduler.currentTime)
        suspended = true
        val waiting = launch { suspender.awaitNotSuspended(10.milliseconds) }
        testScheduler.advanceTimeBy(25)
        assertEquals(true, waiting.isActive)
        suspended = false
        waiting.join()
        // The waiter checks at 0, 10, 20 and 30 virtual milliseconds. The check at 30 is the first
        // one after the flag clears at 25, so the join ends there.
        assertEquals(30, testScheduler.currentTime)
    }
}
