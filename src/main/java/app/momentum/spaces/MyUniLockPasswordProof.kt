/*
 * Wraps the view model's password proof so callers can invoke it like a function.
 */
package app.momentum.spaces

private class MyUniLockPasswordProof(private val security: SecurityViewModel) {
    suspend operator fun invoke(typed: String): String? =
        security.passwordProof(typed)
}
