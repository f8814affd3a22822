package ru.selvinia.klibs.kstorage.suspend.value

/**
 * Factory that creates a value of type [T] from a suspending context
 */
interface SuspendValueFactory<T : Any> {
    /**
     * Must return non-null; call only from a coroutine or suspend function.
     */
    suspend fun create(): T
}
