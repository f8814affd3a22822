package ru.selvinia.klibs.rules.core.unit.model

/** A unit's declared role: its kind and the policy that goes with it. */
data class UnitRole(
    val kind: UnitKind,
    val disabledRules: Map<String, String> = emptyMap(),
    val allowedDependencies: Map<String, String> = emptyMap(),
    val implementationAccess: ImplementationAccess = ImplementationAccess.NONE,
    val composition: UiComposition = UiComposition.STANDALONE,
)
