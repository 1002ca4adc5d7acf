package app.momentum.account

import android.content.Context
import java.security.MessageDigest

/**
 * The phone's store for one Core origin: the session token and this phone's fingerprint
 * sign-in record. Kept in private SharedPreferences named after the origin, so every vault made
 * for the same origin sees the same session.
 */
class SessionVault(context: Context, origin: String) {
    /** A short, keystore-safe tag for the origin: the first 12 hex digits of its SHA-256. */
    val originTag: String = MessageDigest.getInstance("SHA-256")
        .digest(origin.trimEnd('/').toByteArray())
        .joinToString("") { "%02x".format(it) }.take(12)

    private val prefs = context.applicationContext
        .getSharedPreferences("momentum-session-$originTag", Context.MODE_PRIVATE)

    /** The stored token, or null when none is kept. */
    fun read(): String? = prefs.getString(TOKEN, null)?.takeIf { it.isNotEmpty() }

    fun write(token: String) {
        prefs.edit().putString(TOKEN, token).commit()
    }

    /** Forgets the token; the device record stays so fingerprint sign-in is still offered. */
    fun clear() {
        prefs.edit().remove(TOKEN).commit()
    }

    /** This phone's device record, or null when none is saved. */
    fun device(): DeviceRecord? {
        val deviceId = prefs.getString(DEVICE_ID, null) ?: return null
        return DeviceRecord(
            deviceId = deviceId,
            userId = prefs.getString(DEVICE_USER, null) ?: return null,
            activeId = prefs.getString(DEVICE_ACTIVE, null) ?: return null,
            keyAlias = prefs.getString(DEVICE_ALIAS, null) ?: return null,
        )
    }

    fun saveDevice(record: DeviceRecord) {
        prefs.edit()
            .putString(DEVICE_ID, record.deviceId)
            .putString(DEVICE_USER, record.userId)
            .putString(DEVICE_ACTIVE, record.activeId)
            .putString(DEVICE_ALIAS, record.keyAlias)
            .commit()
    }

    fun forgetDevice() {
        prefs.edit().remove(DEVICE_ID).remove(DEVICE_USER).remove(DEVICE_ACTIVE).remove(DEVICE_ALIAS).commit()
    }

    private companion object {
        const val TOKEN = "token"
        const val DEVICE_ID = "device.id"
        const val DEVICE_USER = "device.user"
        const val DEVICE_ACTIVE = "device.activeId"
        const val DEVICE_ALIAS = "device.keyAlias"
    }
}
