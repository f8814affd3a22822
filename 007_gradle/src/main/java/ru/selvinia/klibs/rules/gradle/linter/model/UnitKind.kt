package ru.selvinia.klibs.rules.gradle.linter.model

enum class UnitKind(val cliName: String) {
    CONTEXT("context"),
    LIBRARY("library"),
    API("api"),
    CONTRACT("contract"),
    ENTRY_POINT("entry-point"),
    TECHNOLOGY("technology");

    companion object {
        /**
         * Exact, case-sensitive match on cliName; unknown names give null rather than throwing.
         */
        fun fromCliName(cliName: String): UnitKind? = entries.firstOrNull { it.cliName == cliName }
    }
}
