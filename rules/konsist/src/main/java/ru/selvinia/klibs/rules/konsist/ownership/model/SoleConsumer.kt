package ru.selvinia.klibs.rules.konsist.ownership.model

/** A public [declaration] of the api unit [apiPath], declared in [file], used by [consumerPath] alone. */
data class SoleConsumer(
    val apiPath: String,
    val declaration: String,
    val consumerPath: String,
    val file: String,
) {
    /** Tab-separated api unit, declaration, sole consumer and absolute file path. */
    fun toLine(): String = listOf(apiPath, declaration, consumerPath, file).joinToString("\t")
}
