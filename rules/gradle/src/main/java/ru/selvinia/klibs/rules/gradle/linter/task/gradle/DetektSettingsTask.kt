/*
 * Writes the unit context string to its own file, then builds a Detekt config whose `architecture`
 * rule set points each technology rule at that file's absolute path and at the sorted technology
 * words. The context file is written first so that its path can be embedded in the config. The
 * same context is parsed to find disabled rules: each Detekt rule it disables is emitted with
 * `active: false`, and rules of other engines are ignored.
 */
package ru.selvinia.klibs.rules.gradle.linter.task.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import ru.selvinia.klibs.rules.core.unit.model.RuleId
import ru.selvinia.klibs.rules.core.unit.util.toUnitContext

/**
 * Generates Detekt configuration file from the unit context and its policy
 */
@DisableCachingByDefault(because = "Writing a few lines is cheaper than caching them")
abstract class DetektSettingsTask : DefaultTask() {

    @get:Input
    abstract val technologyWords: SetProperty<String>

    @get:Input
    abstract val unitContext: Property<String>

    @get:Input
    abstract val inlineCancellationCheck: Property<Boolean>

    @get:OutputFile
    abstract val configFile: RegularFileProperty

    @get:OutputFile
    abstract val unitContextFile: RegularFileProperty

    @TaskAction
    fun write() {
        val contextFile = unitContextFile.get().asFile
        contextFile.parentFile.mkdirs()
        contextFile.writeText(unitContext.get())
        // Doubling single quotes escapes the path for a single-quoted YAML scalar, so a'b is
        // written as 'a''b'.
        val contextPath = contextFile.absolutePath.replace("'", "''")
        // Sorting keeps the output identical across runs; the default separator gives 'grpc',
        // 'room'.
        val words = technologyWords.get().sorted().joinToString { "'$it'" }
        // Only names matching a RuleId whose engine is DETEKT survive, so disabled rules of other
        // engines never reach this file.
        val disabledDetektRules = unitContext.get()
            .toUnitContext()
            .policy
            .checks.disabledRules.keys
            .filter { ruleName ->
                RuleId.entries.any { it.engine == RuleId.Engine.DETEKT && it.ruleName == ruleName }
            }
            .toSet()
        val content = buildString {
            appendLine("architecture:")
            TECHNOLOGY_RULES.forEach { rule ->
                appendLine("  $rule:")
                appendLine("    technologyWords: [ $words ]")
                appendLine("    unitContextFile: '$contextPath'")
                // Rules absent from the disabled set get no `active` key and keep Detekt's own
                // setting.
                if (rule in disabledDetektRules) {
                    appendLine("    active: false")
                }
            }
            // RunCatchingCancellation is always emitted because it always carries the inline
            // cancellation setting.
            appendLine("  RunCatchingCancellation:")
            appendLine("    inlineCancellationCheck: ${inlineCancellationCheck.get()}")
            if ("RunCatchingCancellation" in disabledDetektRules) {
                appendLine("    active: false")
            }
            // Deactivate the remaining disabled Detekt rules
            val knownTechnologyRules = TECHNOLOGY_RULES.toSet() + "RunCatchingCancellation"
            (disabledDetektRules - knownTechnologyRules).sorted().forEach { ruleName ->
                appendLine("  $ruleName:")
                appendLine("    active: false")
            }
        }
        configFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(content)
        }
    }

    private companion object {
        /**
         * Detekt rules configured with technology words and the unit context file
         */
        @Deprecated("Test use only")
        @JvmField
        val TECHNOLOGY_RULES = listOf(
            "BareIdentifier",
            "KindNameInPackage",
            "RunBlockingOutsideBoundary"
        )
    }
}
