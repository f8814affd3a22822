package ru.selvinia.klibs.rules.core.unit.model

import kotlinx.serialization.Serializable

/** Whether a UI implementation unit hosts other UI implementation units. */
@Serializable
enum class UiComposition {
    STANDALONE,
    HOST,
}
