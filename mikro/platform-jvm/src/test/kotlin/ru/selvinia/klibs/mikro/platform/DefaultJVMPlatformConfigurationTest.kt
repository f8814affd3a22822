/*
 * Checks that the JVM configuration, built with no arguments, reports the JVM platform type.
 */
package ru.selvinia.klibs.mikro.platform

import kotlin.test.Test
import kotlin.test.assertEquals

class DefaultJVMPlatformConfigurationTest {
    @Test
    fun answersJvm() {
        assertEquals(PlatformType.JVM, DefaultJVMPlatformConfiguration().type)
    }
}
