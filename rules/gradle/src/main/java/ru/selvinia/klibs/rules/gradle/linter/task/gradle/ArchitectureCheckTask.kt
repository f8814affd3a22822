/*
 * Checks one project's architecture findings against the accepted baseline. The action first
 * writes a policy report of the rules the unit context disables and the dependencies it allows. It
 * then drops findings whose baseline key appears in any baseline file, writes the rest to the
 * report file, and fails the build listing them if any remain. Both reports are written before the
 * exception is thrown, so they survive a failing run.
 */
package ru.selvinia.klibs.rules.gradle.linter.task.gradle

import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import ru.selvinia.klibs.rules.core.unit.util.toUnitContext
import ru.selvinia.klibs.rules.gradle.linter.model.ArchitectureFinding
import ru.selvinia.klibs.rules.gradle.linter.util.describe

@DisableCachingByDefault(
    because = "The check is cheap next to the cost of storing a failing result",
)
internal abstract class ArchitectureCheckTask : ArchitectureTask() {

    init {
        // This is only a convention, so build logic can still point the policy report elsewhere.
        policyReportFile.convention(project.layout.buildDirectory.file("reports/architecture/policy.txt"))
    }

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val baseline: ConfigurableFileCollection

    /** Task path suggested in the failure message for accepting the current findings. */
    @get:Input
    abstract val baselineTaskPath: Property<String>

    @get:OutputFile
    abstract val reportFile: RegularFileProperty

    @get:OutputFile
    abstract val policyReportFile: RegularFileProperty

    /**
     * Every existing baseline file contributes its non-blank lines, and paths that are not files
     * are skipped. Lines are compared whole and untrimmed, so a trailing space stops a key from
     * matching.
     */
    private fun readBaseline(): Set<String> = baseline.files
        .filter(File::isFile)
        .flatMap(File::readLines)
        .filter(String::isNotBlank)
        .toSet()

    private fun failureMessage(findings: List<ArchitectureFinding>) = buildString {
        append("Architecture check found ${findings.size} violation(s) in ${projectPath.get()}:")
        append('\n')
        findings.forEach { finding -> append("  ${finding.describe()}").append('\n') }
        append("Fix them, or suppress a Kotlin rule with @Suppress(\"RuleName\").").append('\n')
        append(
            "For findings without a Kotlin declaration, run ${baselineTaskPath.get()} " +
                "to accept the current ones.",
        )
    }

    @TaskAction
    fun check() {
        // Lists the rules the policy disables and the dependencies it allows, with their reasons.
        val policy = unitContext.get().toUnitContext().policy.checks
        val policyReport = policyReportFile.get().asFile.also { it.parentFile.mkdirs() }
        policyReport.writeText(
            buildString {
                // `toSortedMap` orders entries by key, so the report is stable between runs. For
                // example, disabled rules B and A are written as A, then B.
                policy.disabledRules.toSortedMap().forEach { (rule, reason) ->
                    append("SKIPPED ").append(rule).append(": ").append(reason).append('\n')
                }
                policy.allowedDependencies.toSortedMap().forEach { (target, reason) ->
                    append("ALLOWED ").append(projectPath.get()).append(" -> ").append(target)
                        .append(": ").append(reason).append('\n')
                }
            },
        )
        val accepted = readBaseline()
        // Example: if the baseline holds keys k1 and k2 and the current findings have keys k1 and
        // k3, only the k3 finding is kept.
        val findings = findFindings().filterNot { finding -> finding.baselineKey in accepted }
        val report = reportFile.get().asFile.also { it.parentFile.mkdirs() }
        // The report is rewritten on every run and is empty when all findings are accepted.
        report.writeText(findings.joinToString(separator = "") { "${it.describe()}\n" })
        if (findings.isEmpty()) return
        throw GradleException(failureMessage(findings))
    }
}
