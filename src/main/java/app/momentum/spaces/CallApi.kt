/*
 * Sends call requests through the core client with the current token, using GET when there is no
 * body and POST otherwise.
 */
package app.momentum.spaces

import app.momentum.account.CoreClient
import app.momentum.account.CoreError

import org.json.JSONObject

/** Authenticated access to the call endpoints. */
class CallApi(private val core: CoreClient, private val token: () -> String?) {
    suspend fun request(path: String, body: JSONObject? = null): JSONObject {
        // A missing token fails with a 401 error before any request is made.
        val jwt = token() ?: throw CoreError(401, "You're signed out.")
        return if (body == null) core.get(path, jwt) else core.post(path, body, jwt)
    }
}
