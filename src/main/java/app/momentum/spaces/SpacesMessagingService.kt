/*
 * Relays Firebase Cloud Messaging callbacks to MomentumPush with the application context.
 */
package app.momentum.spaces

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Forwards FCM token changes and incoming messages to [MomentumPush]. */
class SpacesMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The new token itself isn't passed on.
        MomentumPush.tokenChanged(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only the data payload map is forwarded.
        MomentumPush.received(applicationContext, message.data)
    }
}
