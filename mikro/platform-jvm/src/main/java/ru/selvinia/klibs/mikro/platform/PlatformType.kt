/*
 * Lists four platform kinds as enum constants: Android, JVM, native and JS.
 */
package ru.selvinia.klibs.mikro.platform

enum class PlatformType {
    ANDROID,
    JVM,
    NATIVE,
    JS;
}
