package ru.selvinia.klibs.mikro.platform

/**
 * Interface defining configuration properties specific to a platform.
 *
 * This interface provides a standardized way to retrieve platform-specific
 * configuration details, such as the type of platform.
 */
interface PlatformConfiguration {
    /**
     * Non-nullable, so every implementation must always supply some platform type.
     */
    val type: PlatformType
}
