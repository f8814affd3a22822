package ru.selvinia.klibs.rules.core.unit.model

import kotlinx.serialization.Serializable

/** What the whole build produces: an application, or a plugin that a platform loads. */
@Serializable
enum class ProductKind {
    APP,
    PLATFORM_PLUGIN,
}
