package app.momentum.spaces

import app.momentum.account.SessionState

/**
 * Binds the Files preview cache to the signed-in account's user id.
 */
internal class FilePreviewBind(
    private val preview: FilePreviewViewModel,
    private val session: SessionState,
) {
    fun run() {
        // The cast throws unless the session is SignedIn, so run this only for a signed-in
        // session.
        preview.bind((session as SessionState.SignedIn).account.userId)
    }
}
