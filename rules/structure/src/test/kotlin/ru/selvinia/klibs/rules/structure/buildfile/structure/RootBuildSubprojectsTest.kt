/*
 * Runs RootBuildSubprojects on build files written into a fresh temporary directory: a root with
 * both a Kotlin and a Groovy build file, a non-root unit, and a root whose build has no
 * cross-project block.
 */
package ru.selvinia.klibs.rules.structure.buildfile.structure

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir
import ru.selvinia.klibs.rules.structure.unit

class RootBuildSubprojectsTest {

    @TempDir
    lateinit var root: File

    @Test
    fun `RootBuildSubprojects reports each cross-project block of each root build file once`() {
        // The Kotlin build holds two subprojects blocks, an allprojects block with no space before
        // its brace, a name that only contains subprojects and a subprojects.forEach call. Only
        // one subprojects and one allprojects violation are expected for this file.
        File(root, "build.gradle.kts").writeText(
            "subprojects {\n}\nallprojects{ }\nsubprojects { }\nval mysubprojects = 1\nsubprojects.forEach { }\n",
        )
        File(root, "build.gradle").writeText("allprojects {\n}\n")
        val violations = RootBuildSubprojects().check(unit(":", directory = root, isRoot = true))
        // The expected order puts the Kotlin build before the Groovy one, and within a file
        // follows the order in which the blocks first appear.
        assertEquals(
            listOf("build.gradle.kts" to "subprojects", "build.gradle.kts" to "allprojects", "build.gradle" to "allprojects"),
            violations.map { it.path to it.subject },
        )
        assertEquals("RootBuildSubprojects", violations.first().rule)
        assertEquals(
            "Replace the subprojects block of the root build with a convention plugin in build-logic, " +
                "applied only by the units that need it.",
            violations.first().message,
        )
        // The same directory, checked as a non-root unit, gives no violations.
        assertEquals(emptyList(), RootBuildSubprojects().check(unit(":modules:auth", directory = root)))
        File(root, "build.gradle").delete()
        File(root, "build.gradle.kts").writeText("plugins { base }\n")
        assertEquals(emptyList(), RootBuildSubprojects().check(unit(":", directory = root, isRoot = true)))
    }
}
