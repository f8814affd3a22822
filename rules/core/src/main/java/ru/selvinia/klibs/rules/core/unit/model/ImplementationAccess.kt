package ru.selvinia.klibs.rules.core.unit.model

import kotlinx.serialization.Serializable

/** Whether a UI implementation unit may depend on the impl units beside it. */
@Serializable
enum class ImplementationAccess {
    NONE,
    SIBLINGS,
}
