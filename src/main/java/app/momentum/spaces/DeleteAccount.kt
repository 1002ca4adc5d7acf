/*
 * Turns the typed password into a proof, asks the server to delete the account, and calls
 * onDeleted on success. Any failure becomes a message in problem. busy is cleared once the
 * try/catch is done, whether the request succeeded or failed.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

import app.momentum.account.AccountRightsClient
import app.momentum.account.CoreError
import app.momentum.design.tr

internal suspend fun deleteAccount(
    client: AccountRightsClient,
    onDeleted: () -> Unit,
    social: SocialViewModel,
    password: MutableState<String>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // A fresh proof from the password, then the deletion request.
        client.requestDeletion(client.proof(password.value))
        // Reached only when both the proof and the deletion calls return without throwing.
        onDeleted()
    } catch (e: Exception) {
        problem.value =
            if (e is CoreError && e.unauthorized) {
                tr("That password isn't right.")
            } else if (e is CoreError && e.status == 503) {
                tr("Deleting accounts isn't switched on yet.")
            } else {
                // Non-CoreError exceptions and other statuses take whatever text social.handle
                // returns.
                social.handle(e)
            }
    }
    busy.value = false
}
