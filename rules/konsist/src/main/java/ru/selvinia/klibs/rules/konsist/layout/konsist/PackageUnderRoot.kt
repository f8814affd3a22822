package ru.selvinia.klibs.rules.konsist.layout.konsist

import ru.selvinia.klibs.rules.konsist.layout.api.LayoutCheck
import ru.selvinia.klibs.rules.konsist.layout.model.KotlinSource
import ru.selvinia.klibs.rules.konsist.report.model.KonsistFinding

/**
 * PackageUnderRoot — every package of the unit lies under its root package.
 *
 * With the root package `com.example`: `package com.example.auth` passes,
 * `package org.other` and a file without a package directive fail.
 */
class PackageUnderRoot(private val rootPackage: String) : LayoutCheck {
    override fun check(source: KotlinSource): KonsistFinding? {
        val packageName = source.packageName
        if (packageName == rootPackage || packageName.startsWith("$rootPackage.")) return null
        return KonsistFinding(
            rule = RULE,
            path = source.path,
            subject = packageName,
            message = "Move '$packageName' under the root package $rootPackage: " +
                "every package of the unit lies under it.",
        )
    }

    private companion object {
        const val RULE = "PackageUnderRoot"
    }
}
