package ru.selvinia.klibs.mikro.core.logging

/**
 * A tagged logger; each message is built lazily, only when its level is logged.
 */
public interface Logger {
    public val TAG: String

    public fun error(logMessage: () -> String)

    public fun error(error: Throwable?, logMessage: () -> String)

    public fun info(logMessage: () -> String)

    public fun verbose(logMessage: () -> String)

    public fun warn(logMessage: () -> String)

    public fun debug(logMessage: () -> String)
}
