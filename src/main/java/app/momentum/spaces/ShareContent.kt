package app.momentum.spaces

import app.momentum.account.ChatPhoto

// shared photo bytes are recompressed (reencode) and wrapped as the protocol JPEG.
internal fun shareContent(model: InboxViewModel, b: ByteArray): String =
    ChatPhoto.jpeg(model.reencode(b))
