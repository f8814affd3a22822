package ru.selvinia.klibs.mikro.core.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Returns once isSuspended reads false; the duration goes unchanged to awaitForCompletion.
 */
public suspend fun Suspender.awaitNotSuspended(duration: Duration = 50.milliseconds) {
    awaitForCompletion(duration) { !isSuspended }
}
