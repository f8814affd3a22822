package ru.selvinia.klibs.mikro.core.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Something that can be suspended for a while, such as a paused worker.
 */
public interface Suspender {
    public val isSuspended: Boolean
}

/**
 * Returns once isSuspended reads false; the duration goes unchanged to awaitForCompletion.
 */
public suspend fun Suspender.awaitNotSuspended(duration: Duration = 50.milliseconds) {
    awaitForCompletion(duration) { !isSuspended }
}
