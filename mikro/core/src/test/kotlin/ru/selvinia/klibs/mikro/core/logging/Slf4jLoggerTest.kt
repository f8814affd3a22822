/*
 * Sends one message at each Logger level through Slf4jLogger. It captures what reaches the
 * java.util.logging logger with the same name, then checks the level, the text and any attached
 * throwable of each record.
 */
package ru.selvinia.klibs.mikro.core.logging

import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class Slf4jLoggerTest {
    @Test
    fun eachLevelReachesTheLoggerNamedByTag() {
        val logger = Slf4jLogger("tag")
        val records = mutableListOf<LogRecord>()
        // Level.ALL lets the FINEST and FINE records through. Turning off parent handlers keeps
        // records out of the root handlers, so only this handler collects them.
        java.util.logging.Logger.getLogger("tag").apply {
            level = Level.ALL
            useParentHandlers = false
            addHandler(object : Handler() {
                override fun publish(record: LogRecord) { records += record }
                override fun flush() {}
                override fun close() {}
            })
        }
        val failure = IllegalStateException()
        logger.verbose { "v" }
        logger.debug { "d" }
        logger.info { "i" }
        logger.warn { "w" }
        logger.error { "e" }
        logger.error(failure) { "t" }
        assertEquals(
            listOf(Level.FINEST to "v", Level.FINE to "d", Level.INFO to "i", Level.WARNING to "w", Level.SEVERE to "e", Level.SEVERE to "t"),
            records.map { it.level to it.message },
        )
        // The fifth record comes from the error call without a throwable, so it carries none. The
        // sixth carries the exact instance passed in.
        assertNull(records[4].thrown)
        assertSame(failure, records[5].thrown)
    }
}
