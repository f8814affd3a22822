package ru.selvinia.klibs.mikro.validation

/**
 * An interface for defining a set of rules for validating objects of type `T`.
 * The `validate` function provides a convenient way to define rules and their corresponding
 * violations. Each rule is applied to the input object.
 *
 * @param T the type of object to be validated.
 * @param R the type of validation result.
 */
interface ValidationContext<T, R> {
    /**
     * The object being validated, readable while rules are declared.
     */
    val value: T

    /**
     * Defines a new validation rule for objects of type `T`
     * provided by the [validation] parameter.
     *
     * @param otherwise the violation to be returned if the validation fails.
     * @param validation the [Validation] object defining the rules to be applied to the input object.
     * @return the [Validation] object passed as a parameter.
     */
    fun validate(otherwise: R, validation: Validation<T>): Validation<T>
    /**
     * Builds the violation from the value under validation.
     */
    fun validate(otherwise: (T) -> R, validation: Validation<T>): Validation<T>
    /**
     * Returns one validator per declared rule, in declaration order.
     */
    fun create(): List<Validator<T, R>>
}
