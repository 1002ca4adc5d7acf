/*
 * Removes a device from the account, first obtaining a revocation by reauthenticating when that
 * device is still signed in, then reporting success and reloading the device list. Server errors
 * become user-facing text passed to done, and busy is cleared on every exit.
 */
package app.momentum.spaces

import app.momentum.account.CoreError
import app.momentum.account.PhoneRecord
import app.momentum.design.tr
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun PhoneViewModel.removeDevice(d: PhoneRecord, password: String?, done: (String?) -> Unit) {
    try {
        val revocation = if (d.signedIn) security.reauth(password ?: "") else null
        val current = client.remove(d.deviceId, revocation)
        done(null)
        message = (if (current) tr("{0} was signed out and removed.", d.name)
                   else tr("{0} was removed.", d.name))
        devices = client.list()
    } catch (e: CoreError) {
        when {
            // A 401 mentioning "credential" means the password was wrong; other unauthorized
            // errors end the session instead.
            e.status == 401 && (e.message ?: "").contains("credential", ignoreCase = true) ->
                done(tr("That password isn't right."))
            e.status == 429 -> done(
                tr("Too many password checks. Wait up to 15 minutes, then try again."),
            )
            e.unauthorized -> { done(null); repo.sessionEnded() }
            else -> done(e.message)
        }
    } catch (e: CancellationException) {
        // CancellationException is a RuntimeException, so without this rethrow cancellation would
        // be reported as an unexpected response.
        throw e
    } catch (_: RuntimeException) {
        // Any other runtime failure is reported as an unexpected server response.
        done(tr("The server sent an unexpected response."))
    } finally {
        busy = false
    }
}
