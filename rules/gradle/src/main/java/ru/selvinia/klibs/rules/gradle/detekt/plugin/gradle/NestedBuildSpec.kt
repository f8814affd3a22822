package ru.selvinia.klibs.rules.gradle.detekt.plugin.gradle

import java.io.File
import org.gradle.api.file.FileTreeElement
import org.gradle.api.specs.Spec

/**
 * Matches files that lie inside a project's build output directory,
 * and directories that hold a build of their own (build/settings scripts or a git root).
 */
object NestedBuildSpec : Spec<FileTreeElement> {

    private const val BUILD_DIRECTORY = "build"
    private val BUILD_FILES = listOf("build.gradle.kts", "build.gradle")
    private val BUILD_MARKERS = BUILD_FILES + listOf("settings.gradle.kts", "settings.gradle", ".git")

    // A "build" directory counts as build output only when its parent has a build script
    private fun isBuildOutput(directory: File): Boolean {
        // A filesystem root has no parent and is never build output.
        val project = directory.parentFile ?: return false
        return directory.name == BUILD_DIRECTORY && BUILD_FILES.any { File(project, it).exists() }
    }

    private fun holdsBuild(directory: File): Boolean =
        BUILD_MARKERS.any { marker -> File(directory, marker).exists() }

    override fun isSatisfiedBy(element: FileTreeElement): Boolean {
        // Starts at the parent, so only ancestors are tested. The nearest build output counts
        // unless it, or a directory below it, holds a build of its own: a project inside another
        // one's build output keeps its sources. Markers are looked up only once one is found.
        val ancestors = generateSequence(element.file.parentFile) { it.parentFile }
        val buildOutput = ancestors.firstOrNull(::isBuildOutput)
        val isInsideBuildDir = buildOutput != null &&
            ancestors.takeWhile { it != buildOutput.parentFile }.none(::holdsBuild)
        if (isInsideBuildDir) return true
        if (!element.isDirectory) return false
        // A directory holding any single marker, such as .git, matches.
        return holdsBuild(element.file)
    }
}
