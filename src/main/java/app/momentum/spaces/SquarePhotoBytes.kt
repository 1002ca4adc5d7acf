package app.momentum.spaces

import android.net.Uri

/** Bytes of the photo at [uri], as produced by [square]. */
internal suspend fun ProfileViewModel.squarePhotoBytes(uri: Uri): ByteArray = square(uri)
