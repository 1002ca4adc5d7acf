/*
 * Reports a message and exposes the outcome through Compose states: success sets done, and a
 * CoreError fills problem.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState
import app.momentum.account.CoreError
import app.momentum.account.SafetyClient

internal suspend fun sendReportMessage(
    client: SafetyClient,
    id: String,
    r: String,
    done: MutableState<Boolean>,
    problem: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        client.reportMessage(id, r)
        done.value = true
    } catch (e: CoreError) {
        // Status 404 gets fixed wording, while other statuses show the error's own message, which
        // may be null.
        problem.value = (
            if (e.status == 404) {
                "Reporting isn't available right now, or this message can't be reported."
            } else {
                e.message
            }
        )
    }
    // Cleared after either outcome; errors other than CoreError propagate and leave it set.
    sending.value = false
}
