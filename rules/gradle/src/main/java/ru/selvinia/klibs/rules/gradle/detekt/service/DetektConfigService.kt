/*
 * Shared Gradle build service that turns the configured text into a file on disk.
 */
package ru.selvinia.klibs.rules.gradle.detekt.service

import java.io.File

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

internal abstract class DetektConfigService : BuildService<DetektConfigService.Params> {
    interface Params : BuildServiceParameters {
        val content: Property<String>
        val configFile: RegularFileProperty
    }

    /**
     * Lazy: the first read creates the parent directories and overwrites the file, and later reads
     * reuse the same file.
     */
    val configFile: File by lazy {
        parameters.configFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(parameters.content.get())
        }
    }
}
