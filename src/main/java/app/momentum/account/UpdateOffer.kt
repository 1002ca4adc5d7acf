package app.momentum.account

/** The `update` object the server returned. All fields except [notes] and [required] must be
 *  present, otherwise [Updates.decide] declines the offer. */
data class UpdateOffer(
    val releaseId: String,
    val edition: String,
    val versionCode: Long,
    val versionName: String,
    val bytes: Long,
    val sha256: String,
    val notes: String,
    val download: String,
    val required: Boolean = false,
)
