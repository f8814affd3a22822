package ru.selvinia.klibs.mikro.validation

/**
 * Sealed interface representing the result of some validation.
 */
sealed interface ValidatorResult<out T> {

    val isSuccess
        get() = this is Success

    /**
     * Star projection, because the type argument is erased at runtime.
     */
    val isFailure
        get() = this is Failure<*>

    /**
     * Null for Success, and also for a Failure whose violation is itself null.
     */
    val violationOrNull
        get() = (this as? Failure<T>)?.violation

    /**
     * Represents the result of some validation operation that is successful.
     */
    data object Success : ValidatorResult<Nothing>

    /**
     * Represents the result of some validation operation that has failed.
     *
     * @param violation the violation describing the cause of the failure.
     */
    @JvmInline
    value class Failure<T>(val violation: T) : ValidatorResult<T>
}
