/*
 * Builds a three-unit project in a temporary directory, writes a tab-separated metadata file
 * describing each unit, runs ApiOwnershipCli on it and checks the report it writes. source writes
 * one Kotlin file per unit and source set, and unit turns a unit into one metadata row. Of the api
 * declarations, the test expects only OnlyImpl in the report. Shared is used by the app's main
 * source, unused is used by no one, Hidden is private, and the app's test use of OnlyImpl does not
 * count.
 */
package ru.selvinia.klibs.rules.konsist.ownership.konsist

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.core.unit.util.encode

class ApiOwnershipCliTest {

    /**
     * Each test instance gets its own temporary directory, and every source, metadata and report
     * path below lives under it.
     */
    private val root = createTempDirectory().toFile()

    /**
     * Returns the source directory, not the file. For example, source("api", "main", ...) writes
     * root/api/src/main/kotlin/main.kt and returns root/api/src/main/kotlin, so the expected
     * report can refer to "$api/main.kt".
     */
    private fun source(unit: String, set: String, text: String): String =
        File(root, "$unit/src/$set/kotlin").apply { mkdirs() }.also { File(it, "$set.kt").writeText(text) }.path

    private fun unit(path: String, kind: UnitKind, main: String, test: String? = null): String {
        // The main compilation is always present. listOfNotNull drops the test compilation when no
        // test directory is given, and only that compilation carries true in the third argument.
        val compilations = listOfNotNull(
            UnitContext.Compilation("main", mapOf("main" to setOf(main)), false, null, emptySet()),
            test?.let { UnitContext.Compilation("test", mapOf("test" to setOf(it)), true, null, emptySet()) },
        )
        // One row has three tab-separated columns: the unit path, root joined with that path as
        // given, and the encoded context.
        return listOf(path, "$root/$path", UnitContext(kind, compilations = compilations).encode()).joinToString("\t")
    }

    @Test
    fun reportsApiDeclarationsUsedOnlyByTheSiblingImpl() {
        val api = source(
            "api",
            "main",
            "package com.example.feature\n\nclass OnlyImpl\ninterface Shared\nfun unused() = Unit\n" +
                "private class Hidden\n",
        )
        val impl = source(
            "impl",
            "main",
            "package com.example.feature.impl\n\nimport com.example.feature.OnlyImpl\n" +
                "import com.example.feature.Shared\nimport com.example.feature.Hidden\n",
        )
        val app = source("app", "main", "package com.example.app\n\nimport com.example.feature.*\n\nval s: Shared? = null\n")
        // A test compilation's use does not count.
        val appTest = source("app", "test", "package com.example.app\n\nval o = com.example.feature.OnlyImpl()\n")
        val metadata = File(root, "units.tsv")
        metadata.writeText(
            listOf(
                unit(":feature:api", UnitKind.API, api),
                unit(":feature:impl", UnitKind.IMPL, impl),
                unit(":app", UnitKind.ENTRY_POINT, app, appTest),
            ).joinToString("\n"),
        )
        val report = File(root, "report/api-ownership.txt")

        // The arguments are the metadata file first and the report file second.
        ApiOwnershipCli.main(arrayOf(metadata.path, report.path))

        // Each report line is expected to hold the owning api unit, the declaration's qualified
        // name, the only unit that uses it and the file that declares it.
        assertEquals(
            listOf(listOf(":feature:api", "com.example.feature.OnlyImpl", ":feature:impl", "$api/main.kt")),
            report.readLines().map { line -> line.split("\t") },
        )
    }
}
