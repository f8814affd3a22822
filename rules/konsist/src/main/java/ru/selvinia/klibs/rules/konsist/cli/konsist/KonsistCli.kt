package ru.selvinia.klibs.rules.konsist.cli.konsist

import java.io.File
import ru.selvinia.klibs.rules.konsist.cli.model.KonsistOptions
import ru.selvinia.klibs.rules.konsist.layout.konsist.PackageMatchesDirectory
import ru.selvinia.klibs.rules.konsist.layout.konsist.PackageUnderRoot
import ru.selvinia.klibs.rules.konsist.layout.util.readKotlinSources
import ru.selvinia.klibs.rules.konsist.report.model.KonsistFinding

/**
 * The package-layout check that ArchitectureTask runs: reads the Kotlin files of every --main and
 * --test source root and writes one finding a line to --report, an empty file when there is none.
 */
object KonsistCli {

    @JvmStatic
    fun main(args: Array<String>) {
        val options = KonsistOptions.parse(args.toList())
        // Without a root package (or Android namespace) only the directory check runs.
        val checks = listOfNotNull(
            options.rootPackage?.let(::PackageUnderRoot),
            PackageMatchesDirectory(options.rootPackage),
        )
        val findings = options.sourceRoots
            .filter(File::isDirectory)
            .flatMap { root -> root.readKotlinSources(options.projectDir) }
            .flatMap { source -> checks.mapNotNull { check -> check.check(source) } }
            .sortedWith(compareBy(KonsistFinding::path, KonsistFinding::rule))
        options.report.absoluteFile.parentFile.mkdirs()
        options.report.writeText(findings.joinToString(separator = "") { finding -> "${finding.toLine()}\n" })
    }
}
