package ru.selvinia.klibs.mikro.core.coroutines

import kotlin.time.Duration
import kotlinx.coroutines.delay

/**
 * Returns once [condition] reads true, checking it again after each [duration].
 */
public suspend fun awaitForCompletion(duration: Duration, condition: () -> Boolean) {
    while (!condition()) {
        delay(duration)
    }
}
