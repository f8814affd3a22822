/*
 * Platform kinds that PlatformConfiguration.type can report.
 */
package ru.selvinia.klibs.mikro.platform

enum class PlatformType {
    ANDROID,
    JVM,
    NATIVE,
    JS
}
