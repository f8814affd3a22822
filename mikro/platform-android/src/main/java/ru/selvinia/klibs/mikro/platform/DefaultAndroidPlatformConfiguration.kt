/*
 * Android implementation of PlatformConfiguration that holds a caller-supplied Context.
 */
package ru.selvinia.klibs.mikro.platform

import android.content.Context

internal class DefaultAndroidPlatformConfiguration(override val applicationContext: Context) : PlatformConfiguration {
    /**
     * Computed on each read, but always ANDROID regardless of the Context.
     */
    override val type: PlatformType
        get() = PlatformType.ANDROID
}
