package app.momentum.account

import android.content.Context
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * This phone's end-to-end identity for one account (an ECDH P-256 key pair, made once and kept),
 * plus each direct chat's key state: whether our end is on, the other side's current key and the
 * seq of the message that announced it, earlier keys of theirs, and whether the safety number was
 * confirmed. Kept in private SharedPreferences per account.
 */
class E2EKeys(context: Context, userId: String) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "momentum-e2e-" + userId.filter { it.isLetterOrDigit() || it == '-' }.take(64), Context.MODE_PRIVATE,
    )
    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    /** This phone's key pair, generated on first use and reloaded afterwards. */
    val pair: KeyPair = load() ?: E2E.newKeyPair().also { made ->
        prefs.edit()
            .putString(PUBLIC, b64.encodeToString(made.public.encoded))
            .putString(PRIVATE, b64.encodeToString(made.private.encoded))
            .commit()
    }

    /** Our public key, X.509 encoded, as key messages carry it. */
    val publicKey: ByteArray get() = pair.public.encoded

    private fun load(): KeyPair? = runCatching {
        val pub = prefs.getString(PUBLIC, null) ?: return null
        val priv = prefs.getString(PRIVATE, null) ?: return null
        KeyPair(
            E2E.publicKey(unb64.decode(pub)),
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64.decode(priv))),
        )
    }.getOrNull()

    fun isOn(route: String): Boolean = prefs.getBoolean("on.$route", false)

    fun turnOn(route: String) {
        prefs.edit().putBoolean("on.$route", true).commit()
    }

    /** The other side's current key, or null before one has arrived. */
    fun peerKey(route: String): ByteArray? = prefs.getString("peer.$route", null)?.let(unb64::decode)

    /** The seq of the message that announced [peerKey], or null when there is none. */
    fun peerSeq(route: String): Long? =
        if (prefs.contains("seq.$route")) prefs.getLong("seq.$route", 0) else null

    /** Keys the other side used before its current one, oldest first. */
    fun peerKeys(route: String): List<ByteArray> =
        prefs.getString("old.$route", null)?.split(',')?.filter { it.isNotEmpty() }?.map(unb64::decode).orEmpty()

    /**
     * Adopts [key], announced in message [seq], as the other side's current key. An announcement
     * no newer than the one known, or of the key already held, changes nothing and returns false.
     * A replaced key is kept in [peerKeys], marks the chat [changed] and clears [verified].
     */
    fun rememberPeer(route: String, key: ByteArray, seq: Long): Boolean {
        val current = peerKey(route)
        if (current != null && (current.contentEquals(key) || seq <= (peerSeq(route) ?: Long.MIN_VALUE))) return false
        val edit = prefs.edit().putString("peer.$route", b64.encodeToString(key)).putLong("seq.$route", seq)
        if (current != null) {
            val old = (peerKeys(route) + listOf(current)).joinToString(",") { b64.encodeToString(it) }
            edit.putString("old.$route", old).putBoolean("changed.$route", true).putBoolean("verified.$route", false)
        }
        edit.commit()
        return true
    }

    /** Whether the other side's key was replaced since the safety number was last confirmed. */
    fun changed(route: String): Boolean = prefs.getBoolean("changed.$route", false)

    fun verified(route: String): Boolean = prefs.getBoolean("verified.$route", false)

    /** Records whether the safety numbers were compared; confirming also clears [changed]. */
    fun setVerified(route: String, on: Boolean) {
        val edit = prefs.edit().putBoolean("verified.$route", on)
        if (on) edit.putBoolean("changed.$route", false)
        edit.commit()
    }

    private companion object {
        const val PUBLIC = "key.public"
        const val PRIVATE = "key.private"
    }
}
