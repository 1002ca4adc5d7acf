package app.momentum.spaces

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.momentum.account.DeviceIds
import app.momentum.account.InstallSource
import app.momentum.account.PhoneInfo
import app.momentum.account.Updates

/**
 * This phone's own identity: a device id and a secret, kept in private
 * preferences on this phone.
 */
class PhoneIdentity(private val context: Context) {
    /**
     * MODE_PRIVATE limits these preferences to this app.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Each getter calls ensure separately, so a renew between two reads can give an id and a
     * secret from different pairs.
     */
    val deviceId: String get() = ensure().first
    val secret: String get() = ensure().second

    /** Returns the stored identity, or issues a new one when it is missing or invalid. */
    private fun ensure(): Pair<String, String> = synchronized(this) {
        val id = prefs.getString("deviceId", null)
        val secret = prefs.getString("secret", null)
        // A missing secret or invalid id replaces both values, so an old id never pairs with a new
        // secret.
        if (DeviceIds.valid(id) && secret != null) return id!! to secret
        renew()
    }

    /** Issues and stores a new device id and secret. */
    fun renew(): Pair<String, String> = synchronized(this) {
        val id = DeviceIds.generate()
        val secret = DeviceIds.secret()
        // commit writes synchronously, so the pair is stored before it is returned.
        prefs.edit()
            .putString("deviceId", id)
            .putString("secret", secret)
            .commit()
        id to secret
    }

    /** This phone and app described for diagnostics. */
    fun info(): PhoneInfo {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val (source, installer) = installSource(context)
        return PhoneInfo(
            deviceId = deviceId,
            // Best effort: reading the device name may fail.
            name = PhoneInfo.name(
                runCatching { Settings.Global.getString(context.contentResolver, "device_name") }.getOrNull(),
                Build.MANUFACTURER, Build.MODEL,
            ),
            android = Build.VERSION.RELEASE.orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() }.take(20),
            sdk = Build.VERSION.SDK_INT,
            edition = "spaces",
            versionName = PhoneInfo.versionName(packageInfo.versionName),
            versionCode = packageInfo.longVersionCode,
            source = source,
            installer = installer,
        )
    }

    companion object {
        /**
         * Classifies how this app was installed, along with the installer's
         * package name when it is well-formed.
         */
        fun installSource(context: Context): Pair<InstallSource, String?> {
            val pm = context.packageManager
            val name = context.packageName
            var installer: String? = null
            var initiating: String? = null
            var owner: String? = null
            // A failure keeps whatever names were already read and leaves the rest null.
            runCatching {
                // Before Android 11 only the installer name is available, so initiating stays
                // null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    @Suppress("DEPRECATION")
                    installer = pm.getInstallerPackageName(name)
                } else {
                    val info = pm.getInstallSourceInfo(name)
                    installer = info.installingPackageName
                    initiating = info.initiatingPackageName
                    // The update owner exists only from Android 14.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        owner = info.updateOwnerPackageName
                }
            }
            // Only a well-formed package name is passed on; anything else becomes null.
            val claim = (installer ?: initiating)
                ?.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_.]{0,99}")) }
            // classify gets the raw names; only the returned claim is filtered.
            return InstallSource.classify(installer, initiating, owner, name) to claim
        }

        /** SHA-256 hex digests of the app's signing certificates, or null when unavailable. */
        fun signers(info: android.content.pm.PackageInfo?): Set<String>? {
            // Null when either the package info or its signing info is missing.
            val contents = info?.signingInfo?.apkContentsSigners ?: return null
            return contents.map { Updates.sha256Hex(it.toByteArray()) }.toSet()
        }

        const val PREFS = "momentum-phone"
    }
}
