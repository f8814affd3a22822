/*
 * Turns a declared UnitRole into a UnitPolicy. Both maps go into Checks, and both enum settings
 * are copied unchanged.
 */
package ru.selvinia.klibs.rules.core.unit.util

import ru.selvinia.klibs.rules.core.unit.model.UnitPolicy
import ru.selvinia.klibs.rules.core.unit.model.UnitRole

fun UnitRole.toPolicy(): UnitPolicy = UnitPolicy(
    checks = UnitPolicy.Checks(disabledRules, allowedDependencies),
    implementationAccess = implementationAccess,
    composition = composition,
)
