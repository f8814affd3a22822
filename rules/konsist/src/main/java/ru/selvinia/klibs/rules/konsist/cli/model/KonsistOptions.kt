package ru.selvinia.klibs.rules.konsist.cli.model

import java.io.File

/**
 * The options of KonsistCli that its checks read. The other options ArchitectureTask passes
 * (unit kind and context, unit path, the word lists, dependency sources) are accepted and unused.
 */
data class KonsistOptions(
    val projectDir: File,
    val report: File,
    val rootPackage: String?,
    val sourceRoots: List<File>,
) {
    companion object {
        private val OPTIONS = setOf(
            "--project-dir",
            "--unit-kind",
            "--unit-context",
            "--report",
            "--unit-path",
            "--root-package",
            "--android-namespace",
            "--main",
            "--test",
            "--entry-point-word",
            "--technology-word",
            "--plural-concept",
            "--platform-class",
            "--extension-kind",
            "--dependency",
        )

        /**
         * Every option takes one value; --main and --test take "name=directory" and may repeat.
         * The root package falls back to the Android namespace.
         */
        fun parse(arguments: List<String>): KonsistOptions {
            require(arguments.size % 2 == 0) { "Every option takes one value: $arguments" }
            val values = arguments.chunked(2).groupBy({ it[0] }, { it[1] })
            val unknown = values.keys - OPTIONS
            require(unknown.isEmpty()) { "Unknown options: $unknown" }
            val sourceRoots = values["--main"].orEmpty() + values["--test"].orEmpty()
            return KonsistOptions(
                projectDir = File(values.getValue("--project-dir").single()),
                report = File(values.getValue("--report").single()),
                rootPackage = (values["--root-package"] ?: values["--android-namespace"])?.single(),
                sourceRoots = sourceRoots.map { root -> File(root.substringAfter('=')) },
            )
        }
    }
}
