package ru.selvinia.klibs.mikro.validation

/**
 * Interface for validating objects of type `T`.
 *
 * @param T the type of object to be validated.
 * @param R the type of violation.
 */
fun interface Validator<in T, R> {
    /**
     * Validates the given value and returns a ValidatorResult indicating whether the input is valid or not.
     *
     * @param value the value to be validated.
     * @return a [ValidatorResult] indicating whether the value is valid or not.
     */
    fun validate(value: T): ValidatorResult<R>
}
