package app.momentum.spaces

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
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
        update = UpdateState.Failed(tr("Android couldn't start the installer. Try again."), offer)
        report(offer, "failed", "Installer didn't start")
        return
    }
    // Errors after the installer started still show as a failure.
    try {
        // Delete the downloaded file once the installer has been started.
        file.delete()
        update = UpdateState.Installing(offer)
        // Stored per user as "releaseId:versionCode", for example "r7:42".
        prefs.edit()
            .putString("installing-$userId", "${offer.releaseId}:${offer.versionCode}")
            .apply()
        report(offer, "installing")
    } catch (_: Exception) {
        update = UpdateState.Failed(tr("Android couldn't start the installer. Try again."), offer)
        report(offer, "failed", "Installer didn't start")
    }
}

/** Hands the APK to Android's package installer; the outcome arrives at [UpdateInstallReceiver]. */
internal fun prepareInstall(ctx: Application, file: File) {
    val installer = ctx.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(ctx.packageName)
    val id = installer.createSession(params)
    installer.openSession(id).use { session ->
        try {
            session.openWrite("update.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val result = Intent(ctx, UpdateInstallReceiver::class.java)
            // Mutable, because the installer adds its status to the intent.
            val pending = PendingIntent.getBroadcast(ctx, id, result, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(pending.intentSender)
        } catch (e: Exception) {
            runCatching { session.abandon() }
            throw e
        }
    }
}

/** The installer's answer: asks the user to confirm when Android needs it, otherwise tells the phone view model. */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        PhoneViewModel.current?.installerSaid(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
    }
}
