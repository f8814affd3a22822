/*
 * Contract pairing an application Context with the kind of platform it runs on.
 */
package ru.selvinia.klibs.mikro.platform

import android.content.Context

interface PlatformConfiguration {
    val applicationContext: Context
    val type: PlatformType
}
