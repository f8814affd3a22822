package ru.selvinia.klibs.rules.konsist.layout.api

import ru.selvinia.klibs.rules.konsist.layout.model.KotlinSource
import ru.selvinia.klibs.rules.konsist.report.model.KonsistFinding

/** One package-layout rule applied to a single file; null means it passes. */
interface LayoutCheck {

    fun check(source: KotlinSource): KonsistFinding?
}
