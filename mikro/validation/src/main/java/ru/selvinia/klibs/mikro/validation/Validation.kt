package ru.selvinia.klibs.mikro.validation

/**
 * Functional interface for performing validation on objects of type `T` according to a set of rules.
 *
 * @param T the type of object to be validated.
 */
fun interface Validation<T> {
    /**
     * Validates the given object of type `T`.
     *
     * @param value the object to be validated.
     * @return true if [value] is valid according to the rules defined in the implementation; false otherwise.
     */
    fun validate(value: T): Boolean
}
