/*
 * Tests StructureChecker with all twelve checks wired together, against one badly placed unit and
 * one well-placed unit. The checker gathers the violations of every check and sorts them by path,
 * then rule, then subject. The test compares only those three fields, so message wording is left
 * to the per-check tests.
 */
package ru.selvinia.klibs.rules.structure.unit.structure

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir
import ru.selvinia.klibs.rules.structure.buildfile.structure.RootBuildSubprojects
import ru.selvinia.klibs.rules.structure.graph.structure.ApiUnitDependency
import ru.selvinia.klibs.rules.structure.graph.structure.EntryPointDependency
import ru.selvinia.klibs.rules.structure.graph.structure.TechnologyDependency
import ru.selvinia.klibs.rules.structure.graph.structure.UnitDependency
import ru.selvinia.klibs.rules.structure.nesting.structure.ContainerSources
import ru.selvinia.klibs.rules.structure.nesting.structure.NestedUnit
import ru.selvinia.klibs.rules.structure.nesting.structure.PlatformSourceSetUnit
import ru.selvinia.klibs.rules.structure.nesting.structure.ProjectDirMatchesPath
import ru.selvinia.klibs.rules.structure.nesting.structure.RootSources
import ru.selvinia.klibs.rules.structure.nesting.structure.UnitPath
import ru.selvinia.klibs.rules.structure.readme.structure.UnitReadme
import ru.selvinia.klibs.rules.structure.unit

class StructureCheckerTest {

    @TempDir
    lateinit var root: File

    @Test
    fun `StructureChecker runs every check and orders the violations by path, rule and subject`() {
        // The checks as ArchitectureTask wires them.
        val checker = StructureChecker(
            listOf(
                ApiUnitDependency(),
                ContainerSources(root),
                EntryPointDependency(),
                NestedUnit(),
                PlatformSourceSetUnit(),
                ProjectDirMatchesPath(root),
                RootBuildSubprojects(),
                RootSources(),
                TechnologyDependency(),
                UnitDependency(),
                UnitPath(),
                UnitReadme(),
            ),
        )
        // The paths after :jvm act as its dependencies, as the build.gradle.kts violations on them
        // show; the jvm directory gets no README and no build file.
        val jvm = unit(":jvm", ":feature:a:fake", ":app:instances:x", ":core", directory = File(root, "jvm").apply { mkdirs() })
        // Paths sort by character code, so "." comes before "README.md", and that before
        // "build.gradle.kts"; :app:instances:x breaks two rules, which then order by rule name,
        // and :core breaks none.
        assertEquals(
            listOf(
                Triple(".", "PlatformSourceSetUnit", ":jvm"),
                Triple(".", "UnitPath", ":jvm"),
                Triple("README.md", "UnitReadme", "README.md"),
                Triple("build.gradle.kts", "EntryPointDependency", ":app:instances:x"),
                Triple("build.gradle.kts", "UnitDependency", ":app:instances:x"),
                Triple("build.gradle.kts", "UnitDependency", ":feature:a:fake"),
            ),
            checker.check(jvm).map { Triple(it.path, it.rule, it.subject) },
        )
        // modules/auth gets a one-sentence README, no src directory and no nested unit, so each of
        // the twelve checks should pass it.
        File(root, "modules/auth").mkdirs()
        File(root, "modules/auth/README.md").writeText("Signs users in.")
        assertEquals(emptyList(), checker.check(unit(":modules:auth", ":core", directory = File(root, "modules/auth"))))
    }
}
