package app.momentum.spaces

import android.content.Context
import android.net.Uri

import app.momentum.account.PhotoEdits
import app.momentum.spaces.camera.PhotoRender

internal suspend fun exportProfilePhoto(
    profiles: ProfileViewModel,
    uri: Uri,
    context: Context,
    edits: PhotoEdits,
) {
    // Any failure in the export becomes null, so the photo is still set from the source uri.
    val local = runCatching { PhotoRender.export(context, uri, edits, "profile") }.getOrNull()
    if (local != null) {
        // If the exported file can't be made into a square photo, fall back to the original uri.
        if (runCatching { profiles.squarePhotoBytes(Uri.fromFile(local)) }.isFailure) profiles.setPhoto(uri)
        else profiles.setPhoto(Uri.fromFile(local))
    } else {
        profiles.setPhoto(uri)
    }
}
