package ru.selvinia.klibs.rules.konsist.report.model

/** One report line: a rule hit at [path] (relative to the project directory), about [subject]. */
data class KonsistFinding(
    val rule: String,
    val path: String,
    val subject: String,
    val message: String,
) {
    /** Tab-separated rule, path, subject, message; a tab or line break inside a field becomes a space. */
    fun toLine(): String = listOf(rule, path, subject, message)
        .joinToString(FIELD_SEPARATOR) { field -> field.replace(LINE_BREAK_OR_TAB, " ") }

    private companion object {
        const val FIELD_SEPARATOR = "\t"
        val LINE_BREAK_OR_TAB = Regex("[\t\r\n]")
    }
}
