package ru.selvinia.klibs.mikro.platform

/**
 * Default implementation of the [PlatformConfiguration] interface for JVM platforms.
 * Provides the default platform type directly.
 */
class DefaultJVMPlatformConfiguration : PlatformConfiguration {
    /**
     * Fixed value: this class always reports JVM and never inspects the running environment.
     */
    override val type = PlatformType.JVM
}
