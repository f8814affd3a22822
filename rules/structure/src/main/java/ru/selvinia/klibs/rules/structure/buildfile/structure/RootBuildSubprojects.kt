/*
 * Reports subprojects and allprojects blocks found in the root unit's Gradle build scripts, one
 * violation per distinct block keyword per script. Units other than the root yield nothing, and a
 * script that is absent is skipped. The Kotlin script is listed before the Groovy one, so when
 * both exist its violations come first.
 */
package ru.selvinia.klibs.rules.structure.buildfile.structure

import java.io.File
import ru.selvinia.klibs.rules.structure.unit.api.StructureCheck
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

/**
 * A root-level subprojects or allprojects block reaches every unit; such configuration
 * belongs in a convention plugin applied only by the units that need it.
 */
class RootBuildSubprojects : StructureCheck {
    override fun check(unit: BuildUnit): List<StructureViolation> {
        if (!unit.isRoot) return emptyList()
        // Each violation's path is the bare file name, read against the root directory. Because
        // distinct runs on the keyword, two subprojects blocks in one script give a single
        // violation, while one subprojects and one allprojects block give two.
        return BUILD_FILES
            .map { name -> File(unit.directory, name) }
            .filter(File::isFile)
            .flatMap { file ->
                CROSS_PROJECT_BLOCK.findAll(file.readText())
                    .map { match -> match.groupValues[1] }
                    .distinct()
                    .map { block ->
                        StructureViolation(
                            rule = RULE,
                            path = file.name,
                            subject = block,
                            message = "Replace the $block block of the root build with a convention plugin in " +
                                "build-logic, applied only by the units that need it.",
                        )
                    }
                    .toList()
            }
    }

    private companion object {
        const val RULE = "RootBuildSubprojects"

        @JvmField
        val BUILD_FILES = listOf("build.gradle.kts", "build.gradle")

        /**
         * The word boundary stops a match inside longer names such as mySubprojects. The
         * whitespace before the brace may include line breaks, so a brace on the next line still
         * matches.
         */
        @JvmField
        val CROSS_PROJECT_BLOCK = Regex("\\b(subprojects|allprojects)\\s*\\{")
    }
}
