/*
 * Small sample declarations, including a suspend call whose failures are caught as Throwable.
 */
package sample

class UserHelper

data class User(val id: String)

suspend fun fetch(): Int = 1

suspend fun load(): Int {
    try {
        return fetch()
    } catch (error: Throwable) {
        return 0
    }
}
