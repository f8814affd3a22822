/*
 * Runs KonsistCli.main end to end on files written into a temporary project and checks the report
 * lines it writes. Each run also passes the options the checks ignore, so those options must still
 * parse.
 */
package ru.selvinia.klibs.rules.konsist.cli.konsist

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.core.unit.util.encode

class KonsistCliTest {

    /** Relative to the working directory, as a user may give it: the report holds the same paths. */
    private val project = createTempDirectory().toFile().relativeTo(File("").absoluteFile)

    /**
     * Each file holds only a package directive and a class named after the file.
     */
    private fun write(path: String, packageName: String) = File(project, path).run {
        parentFile.mkdirs()
        writeText("package $packageName\n\nclass $nameWithoutExtension\n")
    }

    private fun run(vararg options: String): List<String> {
        val report = File(project, "build/konsist.tsv")
        // --main is always given, and the extra options of a call go before the unused word and
        // dependency options, whose dependency path is never created.
        KonsistCli.main(
            arrayOf(
                "--project-dir", project.path,
                "--unit-kind", "impl",
                "--unit-context", UnitContext(UnitKind.IMPL).encode(),
                "--report", report.path,
                "--unit-path", ":feature:impl",
                "--main", "main=$project/src/main/kotlin",
                *options,
                "--entry-point-word", "Main",
                "--dependency", "$project/missing",
            ),
        )
        return report.readLines()
    }

    @Test
    fun reportsFilesOutsideTheRootPackageAndInTheWrongDirectory() {
        write("src/main/kotlin/feature/Clean.kt", "com.example.feature")
        write("src/main/kotlin/com/example/data/Full.kt", "com.example.data")
        // Clean.kt passes with the root segments left out and Full.kt with them spelled out; the
        // Android namespace stands in for the root package, and an empty report reads as no lines.
        assertEquals(emptyList(), run("--android-namespace", "com.example"))

        write("src/main/kotlin/org/other/Outside.kt", "org.other")
        write("src/test/kotlin/com/example/Wrong.kt", "com.example.feature")
        // Outside.kt breaks only PackageUnderRoot, since its directory matches its package.
        // Wrong.kt sits in com/example but declares com.example.feature, so only the directory
        // check fails. Sorting by path puts main before test.
        val lines = run("--root-package", "com.example", "--test", "test=$project/src/test/kotlin")
        assertEquals(
            listOf(
                listOf("PackageUnderRoot", "src/main/kotlin/org/other/Outside.kt", "org.other"),
                listOf("PackageMatchesDirectory", "src/test/kotlin/com/example/Wrong.kt", "com.example.feature"),
            ),
            lines.map { line -> line.split("\t").take(3) },
        )
        // Four fields on each line show that the messages carry no tab.
        assertEquals(listOf(4, 4), lines.map { line -> line.split("\t").size })
    }
}
