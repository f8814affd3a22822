/*
 * Lists the kinds of unit, each paired with the name used on the command line, with a lookup from
 * that name back to its constant.
 */
package ru.selvinia.klibs.rules.core.unit.model

import kotlinx.serialization.Serializable

@Serializable
enum class UnitKind(val cliName: String) {
    CONTEXT("context"),
    LIBRARY("library"),
    API("api"),
    CONTRACT("contract"),
    /**
     * fromCliName("entry-point") gives ENTRY_POINT, while "ENTRY_POINT" gives null.
     */
    ENTRY_POINT("entry-point"),
    TECHNOLOGY("technology"),
    IMPL("impl"),
    IMPL_UI("impl-ui"),
    CORE("core"),
    CORE_API("core-api"),
    CORE_PLATFORM("core-platform"),
    CORE_UI("core-ui"),
    STORAGE_CONTRACT("storage-contract"),
    FAKE("fake"),
    PLATFORM("platform");

    companion object {
        /**
         * Exact, case-sensitive match on cliName; unknown names give null rather than throwing.
         */
        fun fromCliName(cliName: String): UnitKind? = entries.firstOrNull { it.cliName == cliName }
    }
}
