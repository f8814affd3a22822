package ru.selvinia.klibs.mikro.validation

import ru.selvinia.klibs.mikro.validation.impl.ValidationContextImpl

/**
 * Class which provides functionality for validating objects of generic type `T` according to a set of rules defined
 * by the provided context function. Returns the first failure, or [ValidatorResult.Success] if every rule passed.
 *
 * @param T the type of object to be validated.
 * @param R the type of validation result.
 * @param context a function to configure validation rules within a provided [ValidationContext] instance.
 */
class DefaultValidator<T, R>(
    private val context: ValidationContext<T, R>.() -> Unit
) : Validator<T, R> {
    override fun validate(value: T): ValidatorResult<R> {
        // A fresh context per call, so rules declared for earlier values never accumulate.
        val impl = ValidationContextImpl<T, R>(value)
        context.invoke(impl)
        // Every rule runs before the first failure is picked, so declaration order decides which
        // violation wins; no rules yields Success.
        return impl.create()
            .map { it.validate(value) }
            .firstOrNull { it.isFailure }
            ?: ValidatorResult.Success
    }
}
