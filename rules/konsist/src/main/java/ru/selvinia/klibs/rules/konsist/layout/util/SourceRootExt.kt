/*
 * Turns each Kotlin file Konsist finds under a source root into a KotlinSource whose paths use '/'
 * as separator.
 */
package ru.selvinia.klibs.rules.konsist.layout.util

import com.lemonappdev.konsist.api.Konsist
import java.io.File
import ru.selvinia.klibs.rules.konsist.layout.model.KotlinSource

/** The Kotlin files below this source root, as Konsist reads them. */
fun File.readKotlinSources(projectDir: File): List<KotlinSource> =
    Konsist.scopeFromExternalDirectory(absolutePath).files.map { file ->
        val source = File(file.path)
        // A file at auth/Login.kt below the root gets directoryPackage "auth", and one directly in
        // the root gets "".
        KotlinSource(
            path = source.relativeTo(projectDir.absoluteFile).invariantSeparatorsPath,
            packageName = file.packagee?.name.orEmpty(),
            directoryPackage = source.parentFile.relativeTo(absoluteFile).invariantSeparatorsPath.replace('/', '.'),
        )
    }
