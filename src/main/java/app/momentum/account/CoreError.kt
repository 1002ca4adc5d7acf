/*
 * Carries an HTTP status, a user-facing message and an optional code.
 */
package app.momentum.account

class CoreError(val status: Int, message: String, val code: String? = null) : Exception(message) {
    val unauthorized get() = status == 401
    /**
     * Status 0 marks a transport failure.
     */
    val offline get() = status == 0
}
