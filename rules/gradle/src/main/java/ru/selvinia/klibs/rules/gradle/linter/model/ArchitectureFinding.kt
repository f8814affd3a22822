package ru.selvinia.klibs.rules.gradle.linter.model

/** One report line: a rule hit at [path], identified in the baseline by rule, path and [subject]. */
internal data class ArchitectureFinding(
    val rule: String,
    val path: String,
    val subject: String,
    val message: String,
) {
    /**
     * The message is left out, so changing its wording still matches the baseline.
     */
    val baselineKey: String get() = listOf(rule, path, subject).joinToString(FIELD_SEPARATOR)

    companion object {
        const val FIELD_SEPARATOR = "\t"
        private const val FIELD_COUNT = 4

        fun parse(line: String): ArchitectureFinding {
            // The limit keeps tabs inside the message intact. Rule, path and subject must not
            // contain tabs.
            val fields = line.split(FIELD_SEPARATOR, limit = FIELD_COUNT)
            require(fields.size == FIELD_COUNT) { "Malformed architecture report line: '$line'" }
            return ArchitectureFinding(fields[0], fields[1], fields[2], fields[3])
        }
    }
}
