/*
 * Records each rule registered through the validate overloads with its violation and a sequence
 * number, and create then turns every rule into its own Validator, so all rules must be registered
 * before create is called.
 */
package ru.selvinia.klibs.mikro.validation.impl

import ru.selvinia.klibs.mikro.validation.Validation
import ru.selvinia.klibs.mikro.validation.ValidationContext
import ru.selvinia.klibs.mikro.validation.Validator
import ru.selvinia.klibs.mikro.validation.ValidatorResult

internal class ValidationContextImpl<T, R>(override val value: T) : ValidationContext<T, R> {
    private var nextIndex = 0

    private data class ValidationData<T, R>(
        val validation: Validation<T>,
        val violation: R,
        val index: Int
    )

    private val validations = mutableListOf<ValidationData<T, R>>()

    override fun validate(otherwise: (T) -> R, validation: Validation<T>): Validation<T> {
        /**
         * The violation is computed once, at registration, from this context's value, not from the
         * value later passed to the produced validator.
         */
        return validate(otherwise(value), validation)
    }

    override fun validate(otherwise: R, validation: Validation<T>): Validation<T> {
        validations += ValidationData(
            validation = validation,
            violation = otherwise,
            index = nextIndex++,
        )
        return validation
    }

    override fun create(): List<Validator<T, R>> {
        // Sorting by index keeps registration order, so the earliest-registered failing rule is
        // the one whose violation a caller taking the first failure sees.
        return validations.sortedBy { it.index }.map { validationData ->
            Validator { value ->
                validationData.validation.validate(value).let { isValid ->
                    if (isValid) {
                        ValidatorResult.Success
                    } else {
                        ValidatorResult.Failure(validationData.violation)
                    }
                }
            }
        }
    }
}
