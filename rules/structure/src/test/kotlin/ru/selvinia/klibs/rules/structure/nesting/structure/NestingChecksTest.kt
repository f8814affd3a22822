/*
 * Tests six nesting checks against directory trees built fresh in a JUnit temporary directory for
 * each test. Each test lays out folders, builds a unit with the shared unit helper, runs one
 * check, and compares the exact violation list or expects an empty one. Violations are built
 * positionally as rule, path, subject and message, where a path of "." stands for the unit's own
 * directory. ContainerSources and ProjectDirMatchesPath take the root directory, since they judge
 * a unit's place relative to it.
 */
package ru.selvinia.klibs.rules.structure.nesting.structure

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir
import ru.selvinia.klibs.rules.structure.unit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

class NestingChecksTest {

    @TempDir
    lateinit var root: File

    /**
     * mkdirs creates missing parents too and its false result for an existing directory is
     * ignored, so a test can safely name the same directory twice.
     */
    private fun directory(path: String) = File(root, path).apply { mkdirs() }

    /**
     * A directory counts as a unit here only through its empty build.gradle.kts, which is what
     * NestedUnit is expected to look for.
     */
    private fun unitDirectory(path: String) = directory(path).also { File(it, "build.gradle.kts").writeText("") }

    @Test
    fun `ContainerSources reports a src directory of a container above the unit`() {
        // The root's own src and the unit's own legacy/src are not reported; only
        // modules/auth/src, which sits in the container between root and unit, is.
        directory("src")
        directory("modules/auth/src/commonMain/kotlin")
        directory("modules/auth/legacy/src")
        directory("modules/billing/core/src")
        assertEquals(
            listOf(
                StructureViolation(
                    "ContainerSources",
                    "modules/auth/src",
                    "modules/auth",
                    "Move the sources of modules/auth/src into a unit: the container modules/auth above :modules:auth:legacy holds units only.",
                ),
            ),
            ContainerSources(root).check(unit(":modules:auth:legacy", directory = File(root, "modules/auth/legacy"))),
        )
        // Nothing under modules/billing above core holds a src directory, so this unit is clean.
        assertEquals(emptyList(), ContainerSources(root).check(unit(":modules:billing:core", directory = File(root, "modules/billing/core"))))
    }

    @Test
    fun `NestedUnit reports the nearest units within three levels of a unit's directory`() {
        // The expected list keeps just legacy and a/b/deep: legacy/inner is hidden behind the
        // nearer legacy, a/b/c/deeper is four levels down, src/fixture lies in a source tree and
        // .hidden is a dot directory.
        val auth = unitDirectory("modules/auth")
        unitDirectory("modules/auth/legacy")
        unitDirectory("modules/auth/legacy/inner")
        unitDirectory("modules/auth/a/b/deep")
        unitDirectory("modules/auth/a/b/c/deeper")
        unitDirectory("modules/auth/src/fixture")
        unitDirectory("modules/auth/.hidden")
        val violations = NestedUnit().check(unit(":modules:auth", directory = auth))
        assertEquals(listOf("a/b/deep", "legacy"), violations.map { it.subject })
        assertEquals(
            StructureViolation(
                "NestedUnit",
                "legacy",
                "legacy",
                "Move the unit in legacy out of :modules:auth: a unit's directory never holds another unit, " +
                    "a split context's directory is a container with no build file.",
            ),
            violations.last(),
        )
        // A src directory without a build file is not a unit, so pay nests nothing.
        directory("modules/pay/src/main")
        assertEquals(emptyList(), NestedUnit().check(unit(":modules:pay", directory = unitDirectory("modules/pay"))))
    }

    @Test
    fun `PlatformSourceSetUnit reports a unit named after a platform`() {
        // The last path segment jvm names a platform; the message points to the jvmMain source set
        // built from it.
        val jvm = unit(":modules:auth:jvm", directory = unitDirectory("modules/auth/jvm"))
        assertEquals(
            listOf(
                StructureViolation(
                    "PlatformSourceSetUnit",
                    ".",
                    ":modules:auth:jvm",
                    "Move the code of :modules:auth:jvm to the jvmMain source set of the unit it belongs to: " +
                        "platform code is a source set, never a unit.",
                ),
            ),
            PlatformSourceSetUnit().check(jvm),
        )
        // auth is no platform name, and :jvm passes because entry points are exempt.
        listOf(
            unit(":modules:auth", directory = unitDirectory("modules/auth")),
            unit(":jvm", directory = unitDirectory("jvm"), isEntryPoint = true),
        ).forEach { assertEquals(emptyList(), PlatformSourceSetUnit().check(it)) }
    }

    @Test
    fun `ProjectDirMatchesPath reports a unit that lives where its path does not point`() {
        // The path :modules:auth:core points to modules/auth/core, but the directory is
        // modules-auth/core, so both ways out appear in the message.
        val moved = unit(":modules:auth:core", directory = unitDirectory("modules-auth/core"))
        assertEquals(
            listOf(
                StructureViolation(
                    "ProjectDirMatchesPath",
                    ".",
                    ":modules:auth:core",
                    "Move :modules:auth:core to modules/auth/core or rename it after modules-auth/core: " +
                        "a unit's name equals its location, never a projectDir override.",
                ),
            ),
            ProjectDirMatchesPath(root).check(moved),
        )
        unitDirectory("modules/auth/core")
        directory("modules/x")
        // The directory goes through modules/x/.. and ends with a slash, yet it must match
        // modules/auth/core, so the check has to compare normalised locations; modules/x is
        // created so that the .. step passes through a real folder.
        val inPlace = unit(":modules:auth:core", directory = File(root, "modules/x/../auth/core/"))
        assertEquals(emptyList(), ProjectDirMatchesPath(root).check(inPlace))
    }

    @Test
    fun `RootSources reports sources in the root unless it is a convention plugin`() {
        directory("src")
        assertEquals(
            listOf(
                StructureViolation(
                    "RootSources",
                    "src",
                    "src",
                    "Move the sources of the root project into a unit: the root project holds no sources.",
                ),
            ),
            RootSources().check(unit(":", directory = root, isRoot = true)),
        )
        // A root that is a convention plugin may keep a src directory.
        assertEquals(emptyList(), RootSources().check(unit(":", directory = root, isRoot = true, isConventionPlugin = true)))
        // src still exists under this directory, so only the isRoot flag, not the directory, turns
        // the rule on.
        assertEquals(emptyList(), RootSources().check(unit(":modules:auth", directory = root)))
    }

    @Test
    fun `UnitPath reports a unit directly under the root`() {
        assertEquals(
            listOf(
                StructureViolation(
                    "UnitPath",
                    ".",
                    ":payments",
                    "Move :payments into a container, modules/payments: " +
                        "a sub-context unit lives under modules/<sub-context> or modules/<context>/<sub-context>.",
                ),
            ),
            UnitPath().check(unit(":payments")),
        )
        // A unit one level under modules passes, and a library may sit directly under the root.
        listOf(unit(":modules:payments"), unit(":payments", isLibrary = true)).forEach { assertEquals(emptyList(), UnitPath().check(it)) }
    }
}
