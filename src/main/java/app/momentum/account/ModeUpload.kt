package app.momentum.account

/** A file to upload: its name, MIME type and content. */
class ModeUpload(val name: String, val mime: String, val bytes: ByteArray)
