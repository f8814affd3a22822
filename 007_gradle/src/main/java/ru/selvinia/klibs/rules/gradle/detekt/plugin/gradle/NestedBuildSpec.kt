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

    override fun isSatisfiedBy(element: FileTreeElement): Boolean {
        // Starts at the parent, so only ancestors are tested, every level up to the nearest
        // directory that holds a build of its own: a project inside another one's build output
        // keeps its sources.
        val isInsideBuildDir = generateSequence(element.file.parentFile) { it.parentFile }
            .takeWhile { directory -> BUILD_MARKERS.none { marker -> File(directory, marker).exists() } }
            .any(::isBuildOutput)
        if (isInsideBuildDir) return true
        if (!element.isDirectory) return false
        // A directory holding any single marker, such as .git, matches.
        return BUILD_MARKERS.any { marker -> File(element.file, marker).exists() }
    }
}
