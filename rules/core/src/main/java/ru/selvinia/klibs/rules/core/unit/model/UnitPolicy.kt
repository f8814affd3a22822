package ru.selvinia.klibs.rules.core.unit.model

import kotlinx.serialization.Serializable

/** The checks a unit turns off or relaxes, each with its reason. */
@Serializable
data class UnitPolicy(
    val checks: Checks = Checks(),
    val implementationAccess: ImplementationAccess = ImplementationAccess.NONE,
    val composition: UiComposition = UiComposition.STANDALONE,
) {
    /**
     * [disabledRules] maps a rule name to the reason it is off; [allowedDependencies] maps a
     * project path to the reason the dependency on it is allowed.
     */
    @Serializable
    data class Checks(
        val disabledRules: Map<String, String> = emptyMap(),
        val allowedDependencies: Map<String, String> = emptyMap(),
    )
}
