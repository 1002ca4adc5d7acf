package app.momentum.spaces

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import app.momentum.account.FeedbackClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the drafted report and resets the composer. The device report is read at send time; a
 * failure is shown through [SocialViewModel.handle], then the sending flag is cleared so the form
 * unlocks.
 */
internal suspend fun sendFeedback(
    client: FeedbackClient,
    cat: String,
    social: SocialViewModel,
    shot: MutableState<Bitmap?>,
    clientId: MutableState<String>,
    message: MutableState<String>,
    includeDevice: MutableState<Boolean>,
    thanks: MutableState<Boolean>,
    category: MutableState<String?>,
    problem: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        // JPEG encoding is CPU work, so it runs on Default. With no screenshot there is no image
        // part.
        val bytes = shot.value?.let { b -> withContext(Dispatchers.Default) { Feedback.jpeg(b) } }
        val metadata = if (includeDevice.value) deviceInfo(Feedback.where) else null

        // The clientId only changes after a successful send, so a retry after a failure reuses it.
        client.send(
            clientId = clientId.value,
            category = cat,
            message = message.value.trim(),
            screenshot = bytes?.let { it to "image/jpeg" },
            device = metadata,
        )
        // These resets run only after send returns, so a thrown failure leaves the draft in place
        // for a retry.
        thanks.value = true
        message.value = ""
        category.value = null
        shot.value = null
        clientId.value = UUID.randomUUID().toString()
    } catch (e: Exception) {
        problem.value = social.handle(e)
    }
    // This sits outside the try, so it runs after both a success and a caught failure and unlocks
    // the form.
    sending.value = false
}
