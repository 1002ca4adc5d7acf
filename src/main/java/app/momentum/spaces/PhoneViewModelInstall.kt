package app.momentum.spaces

import android.app.Application
import app.momentum.account.UpdateOffer
import app.momentum.design.tr
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Install the file and mark it installing, or report a failure. */
internal suspend fun PhoneViewModel.installUpdate(
    file: File,
    offer: UpdateOffer,
    ctx: Application,
) {
    // Any failure in prepareInstall returns early, so the downloaded file is kept and the state
    // never becomes Installing.
    try {
        withContext(Dispatchers.IO) { prepareInstall(ctx, file) }
    } catch (_: Exception) {
        setUpdate(UpdateState.Failed(tr("Android couldn't start the installer. Try again."), offer))
        report(offer, "failed", "Installer didn't start")
        return
    }
    // Errors after the installer started still show as a failure.
    try {
        // Delete the downloaded file once the installer has been started.
        file.delete()
        setUpdate(UpdateState.Installing(offer))
        // Stored per user as "releaseId:versionCode", for example "r7:42".
        prefs.edit()
            .putString("installing-$userId", "${offer.releaseId}:${offer.versionCode}")
            .apply()
        report(offer, "installing")
    } catch (_: Exception) {
        setUpdate(UpdateState.Failed(tr("Android couldn't start the installer. Try again."), offer))
        report(offer, "failed", "Installer didn't start")
    }
}
