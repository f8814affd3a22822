/*
 * Runs under Robolectric so a real application Context exists. Checks that the Android
 * configuration reports ANDROID and returns the very context it was built with.
 */
package ru.selvinia.klibs.mikro.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DefaultAndroidPlatformConfigurationTest {
    @Test
    fun answersAndroidAndTheGivenContext() {
        val context = RuntimeEnvironment.getApplication()
        val configuration = DefaultAndroidPlatformConfiguration(context)
        assertEquals(PlatformType.ANDROID, configuration.type)
        // assertSame checks identity, so a wrapped or copied context fails here.
        assertSame(context, configuration.applicationContext)
    }
}
