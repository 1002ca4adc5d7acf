package app.momentum.spaces

import android.net.Uri

import app.momentum.account.ChatPhoto

// prepare the picked photo and wrap it as the protocol JPEG.
internal fun sendPhotoContent(model: InboxViewModel, uri: Uri): String =
    ChatPhoto.jpeg(model.prepare(uri))
