package app.momentum.spaces

import android.app.Application
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Profile
import app.momentum.account.ProfileClient
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    internal lateinit var client: ProfileClient

    /** Toggle a named visibility preference, optimistically. */
    fun setShowId(p: Profile, on: Boolean): Job = viewModelScope.launch {
        // Shows the new value at once. The server's reply replaces it on success.
        store(p.copy(appNumberVisible = on))
        try {
            store(client.update(JSONObject().put("appNumberVisible", on)))
        } catch (e: Exception) {
            // Restores the profile as it was before the toggle.
            store(p)
            notice("Couldn't update: ${handle(e)}")
        }
    }

    /** Upload a profile photo: decode, centre-crop to a square JPEG, upload. */
    fun setPhoto(uri: Uri): Job = viewModelScope.launch {
        photoBusy = true
        try {
            val bytes = withContext(Dispatchers.Default) { square(uri) }
            client.setPhoto(bytes, "image/jpeg")
            load("me", force = true)
            notice("Profile photo updated.")
        } catch (e: Exception) {
            // Decode and read failures mean the chosen image is unusable. Other errors are
            // reported with their message.
            val msg = when (e) {
                is IllegalArgumentException, is IOException ->
                    "That photo couldn't be used. Try another."
                else -> "Couldn't update the photo: ${handle(e)}"
            }
            notice(msg)
        }
        photoBusy = false
    }

    /** Remove the caller's profile photo. */
    fun removePhoto(): Job = viewModelScope.launch {
        photoBusy = true
        try {
            client.removePhoto()
            load("me", force = true)
            notice("Profile photo removed.")
        } catch (e: Exception) {
            notice("Couldn't remove the photo: ${handle(e)}")
        }
        photoBusy = false
    }

    /** Decode [uri], centre-crop to a square and JPEG-encode within the budget. */
    private fun square(uri: Uri): ByteArray {
        val src = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(getApplication<Application>().contentResolver, uri),
        ) { d, info, _ ->
            val side = minOf(info.size.width, info.size.height)
            // Decode at reduced size when the shorter side exceeds 1280, keeping the aspect ratio.
            // For example, 4000x3000 scales by 1280/3000 and decodes to 1706x1280.
            if (side > 1280) {
                val scale = 1280f / side
                d.setTargetSize(
                    (info.size.width * scale).toInt(),
                    (info.size.height * scale).toInt(),
                )
            }
            // Keeps the pixels in ordinary memory so they can be cropped and re-encoded below.
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        val side = minOf(src.width, src.height)
        // Centre crop on the longer axis. For example, 1706x1280 starts at x = 213 and yields
        // 1280x1280.
        val square = Bitmap.createBitmap(
            src, (src.width - side) / 2, (src.height - side) / 2, side, side,
        )
        val finalSide = if (side > 640) {
            Bitmap.createScaledBitmap(square, 640, 640, true)
        } else {
            square
        }
        var quality = 90
        var bytes: ByteArray
        // Encodes at quality 90, 80, 70 and then 60 at most. The last result is returned even if
        // it is still over 1,900,000 bytes.
        do {
            val out = ByteArrayOutputStream()
            finalSide.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 10
        } while (bytes.size > 1_900_000 && quality > 50)
        return bytes
    }

    /** Load one of an account's connection lists, or the pending requests. */
    fun loadConnections(id: String, kind: String): Job = viewModelScope.launch {
        // Clears any previous list while the new one loads.
        connections = People(connLoading = true)
        val result = try {
            if (kind == "requests") {
                People(list = client.requests())
            } else {
                val (list, total) = client.connections(id, kind)
                People(list = list, total = total)
            }
        } catch (e: Exception) {
            People(error = handle(e))
        }
        connections = result
    }

}
