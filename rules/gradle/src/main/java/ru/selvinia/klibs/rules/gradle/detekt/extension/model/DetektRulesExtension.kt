/*
 * Holds a Gradle extension's settings: a JVM target string and a collection of rule configuration
 * files.
 */
package ru.selvinia.klibs.rules.gradle.detekt.extension.model

import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.Property

abstract class DetektRulesExtension {
    abstract val jvmTarget: Property<String>
    abstract val ruleConfigs: ConfigurableFileCollection
}
