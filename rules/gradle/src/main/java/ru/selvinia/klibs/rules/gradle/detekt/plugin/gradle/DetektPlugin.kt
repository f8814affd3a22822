package ru.selvinia.klibs.rules.gradle.detekt.plugin.gradle

import dev.detekt.gradle.Detekt
import org.gradle.api.Plugin
import org.gradle.api.Project
import ru.selvinia.klibs.rules.gradle.detekt.extension.model.DetektRulesExtension
import ru.selvinia.klibs.rules.gradle.detekt.util.kotlinJvmTarget

/**
 * Applies detekt and hands every Detekt task the rule configs and jvmTarget of
 * [DetektRulesExtension]; nested builds and build output stay out of its sources.
 */
public class DetektPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        target.pluginManager.apply(DETEKT_PLUGIN_ID)
        val extension = target.extensions.create(EXTENSION_NAME, DetektRulesExtension::class.java)
        // The Kotlin jvmTarget stands in where the build sets none.
        extension.jvmTarget.convention(target.provider { target.kotlinJvmTarget() })
        target.tasks.withType(Detekt::class.java).configureEach { task ->
            task.config.from(extension.ruleConfigs)
            task.jvmTarget.set(extension.jvmTarget)
            task.exclude(NestedBuildSpec)
        }
    }

    private companion object {
        const val DETEKT_PLUGIN_ID = "dev.detekt"
        const val EXTENSION_NAME = "detektRules"
    }
}
