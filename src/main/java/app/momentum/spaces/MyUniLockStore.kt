package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * Per-user My Uni PIN lock state in app-private preferences: a salted HMAC of
 * the PIN (base64) computed with an Android Keystore key, plus the lockout
 * state (failure counter and wait deadline).
 */
class MyUniLockStore(context: Context, userId: String) {
    /**
     * All users share one preferences file. Each key carries the sanitized id as its suffix.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    //only letters, digits and dashes of the user id, at most 40 chars
    private val id = userId.filter { it.isLetterOrDigit() || it == '-' }.take(40)
    /**
     * Ids that differ only in removed characters, or only after 40 chars, map to the same aliases
     * and preference keys.
     */
    private val pinAlias = "momentum-myuni-pin-$id"
    val fingerprintAlias = "momentum-myuni-fp-$id"

    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun b64(b: ByteArray): String =
        Base64.getEncoder().withoutPadding().encodeToString(b)
    private fun unb64(s: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(s) }.getOrNull()

    val on: Boolean
        get() = prefs.getBoolean("on:$id", false)
    val fingerprint: Boolean
        get() = on && prefs.getBoolean("fp:$id", false)
    val length: Int
        get() = prefs.getInt("len:$id", 0)
    val failures: Int
        get() = prefs.getInt("fails:$id", 0)
    /** Epoch millis the current wait ends at — 0 when free. Stored raw; judge
     *  it through [MyUniLockPolicy.remaining]. */
    val waitUntil: Long
        get() = prefs.getLong("until:$id", 0L)
    /** The lock is on but its PIN key is gone from the Keystore. */
    val broken: Boolean
        get() = on && !keyStore().containsAlias(pinAlias)

    private fun makePinKey() {
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        val specBuilder = KeyGenParameterSpec.Builder(pinAlias, KeyProperties.PURPOSE_SIGN)
        gen.init(specBuilder.build())
        gen.generateKey()
    }

    private fun mac(salt: ByteArray, pin: String): ByteArray {
        // A missing key throws here. matches() turns that into a non-match.
        val key = keyStore().getKey(pinAlias, null) as? SecretKey
            ?: error("My Uni PIN key missing")
        return Mac.getInstance("HmacSHA256").run {
            init(key)
            update(salt)
            doFinal(pin.toByteArray())
        }
    }

    fun setPin(pin: String) {
        require(MyUniLockPolicy.pinProblem(pin) == null)
        //Only a MISSING key is created — a Keystore error here throws now,
        //before the prefs commit, never leaving a half-set gate.
        if (!keyStore().containsAlias(pinAlias)) makePinKey()
        // A new salt is drawn on every setPin, so the same PIN never stores the same value twice.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // commit writes synchronously, so the new PIN and the reset lockout are on disk before
        // this returns.
        prefs.edit()
            .putString("salt:$id", b64(salt))
            .putString("pin:$id", b64(mac(salt, pin)))
            .putInt("len:$id", pin.length)
            .putBoolean("on:$id", true)
            .putInt("fails:$id", 0)
            .putLong("until:$id", 0L)
            .commit()
    }

    fun matches(pin: String): Boolean {
        // A missing or undecodable salt or hash counts as a wrong PIN and never throws.
        val salt = unb64(prefs.getString("salt:$id", null) ?: return false) ?: return false
        val stored = unb64(prefs.getString("pin:$id", null) ?: return false) ?: return false
        val given = runCatching { mac(salt, pin) }.getOrNull() ?: return false
        // Constant-time comparison. The time taken doesn't depend on how many bytes match.
        return MessageDigest.isEqual(stored, given)
    }

    fun recordFailure(now: Long): Int {
        val next = failures + 1
        // The deadline comes from this attempt's count. The 5th failure at now sets until = now +
        // 30_000.
        prefs.edit()
            .putInt("fails:$id", next)
            .putLong("until:$id", now + MyUniLockPolicy.waitAfter(next))
            .commit()
        return next
    }
    fun clearFailures() {
        // apply saves in the background, unlike the commit used when recording a failure.
        prefs.edit()
            .putInt("fails:$id", 0)
            .putLong("until:$id", 0L)
            .apply()
    }

    /** Turning fingerprint off also deletes its Keystore entry. */
    fun setFingerprint(want: Boolean) {
        // Keystore errors are ignored, and the flag is written either way.
        if (!want) runCatching { keyStore().deleteEntry(fingerprintAlias) }
        prefs.edit().putBoolean("fp:$id", want).apply()
    }

    fun clear() {
        val editor = prefs.edit()
        for (name in listOf("on", "fp", "len", "fails", "until", "salt", "pin")) {
            editor.remove("$name:$id")
        }
        // Preferences are removed first. Failed key deletions after that are ignored.
        editor.commit()
        runCatching { keyStore().deleteEntry(pinAlias) }
        runCatching { keyStore().deleteEntry(fingerprintAlias) }
    }

    companion object {
        private const val PREFS = "momentum-myuni-lock"
    }
}
