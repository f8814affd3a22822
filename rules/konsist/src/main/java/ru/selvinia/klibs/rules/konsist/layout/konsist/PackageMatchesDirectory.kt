package ru.selvinia.klibs.rules.konsist.layout.konsist

import ru.selvinia.klibs.rules.konsist.layout.api.LayoutCheck
import ru.selvinia.klibs.rules.konsist.layout.model.KotlinSource
import ru.selvinia.klibs.rules.konsist.report.model.KonsistFinding

/**
 * PackageMatchesDirectory — a file's directory below its source root spells its package.
 *
 * With the root package `com.example`, `package com.example.auth` passes in
 * `src/main/kotlin/com/example/auth/` and in `src/main/kotlin/auth/` (the root
 * package's own segments may be left out), and fails in `src/main/kotlin/login/`.
 */
class PackageMatchesDirectory(private val rootPackage: String?) : LayoutCheck {
    override fun check(source: KotlinSource): KonsistFinding? {
        val directory = source.directoryPackage
        val shortened = listOfNotNull(rootPackage, directory).filter(String::isNotEmpty).joinToString(".")
        if (source.packageName == directory || source.packageName == shortened) return null
        val expected = source.packageName.replace('.', '/')
        return KonsistFinding(
            rule = RULE,
            path = source.path,
            subject = source.packageName,
            message = "Move the file to the directory '$expected' below its source root: " +
                "its directory '${directory.replace('.', '/')}' does not match package '${source.packageName}'.",
        )
    }

    private companion object {
        const val RULE = "PackageMatchesDirectory"
    }
}
