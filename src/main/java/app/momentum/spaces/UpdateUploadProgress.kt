package app.momentum.spaces

import app.momentum.account.ChatMessage

// record progress only while the upload is still tracked in the uploads map.
internal fun updateUploadProgress(model: InboxViewModel, message: ChatMessage, p: Float) {
    // A late callback after the entry is removed must not re-add it.
    if (model.uploads.containsKey(message.clientId)) {
        model.uploads[message.clientId] = p
    }
}
