/*
 * Adapts the Logger interface to an SLF4J logger: each level forwards the built message to the
 * matching SLF4J method, and verbose goes to trace. By default the logger is the one named by TAG.
 */
package ru.selvinia.klibs.mikro.core.logging

import org.slf4j.LoggerFactory

public class Slf4jLogger(
    override val TAG: String,
    private val logger: org.slf4j.Logger = LoggerFactory.getLogger(TAG)
) : Logger {

    override fun error(logMessage: () -> String) {
        logger.error(logMessage())
    }

    override fun error(error: Throwable?, logMessage: () -> String) {
        // SLF4J takes the Throwable as a separate trailing argument, so it is logged alongside the
        // message.
        logger.error(logMessage(), error)
    }

    override fun info(logMessage: () -> String) {
        logger.info(logMessage())
    }

    override fun verbose(logMessage: () -> String) {
        logger.trace(logMessage())
    }

    override fun warn(logMessage: () -> String) {
        logger.warn(logMessage())
    }

    override fun debug(logMessage: () -> String) {
        logger.debug(logMessage())
    }
}
