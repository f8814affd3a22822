package ru.selvinia.klibs.mikro.validation

/**
 * Validator checking that a string contains the @ symbol.
 * */
class MailValidator : Validator<String, String> by DefaultValidator({
    /**
     * Passes for any string containing "@" anywhere, even "@" alone.
     */
    validate("Not contains @ symbol") { it.contains("@") }
})
