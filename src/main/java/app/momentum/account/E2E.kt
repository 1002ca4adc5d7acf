package app.momentum.account

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2E {
    // Headers and tags of the key-exchange and encrypted messages. The headers
    // are readable text, shown to anyone who sees the raw message.
    private const val KEY_HEAD = "\uD83D\uDD10 Turned on end-to-end encryption for this chat.\n"
    private const val KEY_TAG = "[mke1:"
    private const val MSG_HEAD = "\uD83D\uDD12 Encrypted message\n"
    private const val MSG_TAG = "[mee1:"

    /**
     * The largest message accepted for encryption, counted in bytes of the
     * UTF-8 text.
     */
    const val MAX_PLAINTEXT_BYTES = 1400

    private val b64: Base64.Encoder = Base64.getEncoder()

    private val unb64: Base64.Decoder = Base64.getDecoder()

    private val random = SecureRandom()

    /**
     * The base64 bounds fit keyMessage output: a 91-byte key encodes to 124 characters, well
     * inside 40 to 400.
     */
    private val KEY_FORM = Regex("^${Regex.escape(KEY_HEAD)}${Regex.escape(KEY_TAG)}[A-Za-z0-9+/=]{40,400}]$")

    /**
     * The bounds match seal output: 1 text byte plus 12 nonce and 16 tag bytes is 29 bytes, or 40
     * characters; 1400 text bytes give 1428 bytes, or 1904 characters.
     */
    private val MSG_FORM = Regex("^${Regex.escape(MSG_HEAD)}${Regex.escape(MSG_TAG)}[A-Za-z0-9+/=]{40,2000}]$")

    /** Whether this text fits the encrypted-message envelope. */
    fun fits(text: String): Boolean =
        text.toByteArray(Charsets.UTF_8).size <= MAX_PLAINTEXT_BYTES

    /** A fresh per-chat key pair. */
    fun newKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"), random)
        return generator.generateKeyPair()
    }

    /** Rebuild a [PublicKey] from its X.509 encoding. */
    fun publicKey(encoded: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))

    /** The message a phone sends once, to start encrypting a chat. */
    fun keyMessage(publicKey: ByteArray): String = "$KEY_HEAD$KEY_TAG${b64.encodeToString(publicKey)}]"

    /** True for any text this app would have produced as a key message. */
    fun isKeyMessage(content: String): Boolean = KEY_FORM.matches(content)

    /** True for any text this app would have produced as an encrypted message. */
    fun isEncrypted(content: String): Boolean = MSG_FORM.matches(content)

    /** The public key carried by a key message, or null if it is not one. */
    fun keyIn(content: String): ByteArray? {
        // Check the whole shape first. Otherwise phrases like "here is [mke1: x"
        // reach us when somebody merely tells another person how this works.
        if (!isKeyMessage(content)) return null
        val body = between(content, KEY_TAG) ?: return null
        return runCatching {
            // Bad base64 throws here, and runCatching turns that into null.
            unb64.decode(body)
                // A P-256 public key is this exact length. Anything else is not one.
                .takeIf { it.size == 91 && it.copyOfRange(0, P256_SPKI.size)
                        .contentEquals(P256_SPKI) }
                ?.also { publicKey(it) } // also fails for bytes inside the right length
        }.getOrNull()
    }

    /**
     * What to show in the chat list for an encrypted message or a key message,
     * instead of the raw envelope.
     */
    fun preview(content: String): String = when {
        isEncrypted(content) -> "\uD83D\uDD12 Encrypted message"
        isKeyMessage(content) -> "\uD83D\uDD10 End-to-end encryption turned on"
        else -> content
    }

    private fun between(content: String, tag: String): String? {
        val start = content.indexOf(tag)
        if (start < 0) return null
        // Base64 never contains ']', so the first one after the tag closes the body.
        val end = content.indexOf(']', start)
        if (end < 0) return null
        return content.substring(start + tag.length, end).takeIf { it.isNotEmpty() && it.length < 2000 }
    }

    /** The fixed X.509 header that starts every P-256 public key. */
    private val P256_SPKI = "3059301306072a8648ce3d020106082a8648ce3d030107034200"
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A chat key, plus the header that binds every message sealed under it. */
    class ChatKey internal constructor(
        internal val key: SecretKeySpec,
        // A hash of both public keys, in a fixed order. Sealing every message
        // with this as header means a message can never be lifted out of the
        // chat it was written for and pasted into another.
        internal val aad: ByteArray
    )

    // =======================================================================
    // Keys
    // =======================================================================

    /** Derive the symmetric chat key from who I am and who is on the other end. */
    fun chatKey(mine: PrivateKey, myPublic: ByteArray, theirPublic: ByteArray): ChatKey {
        val raw = KeyAgreement.getInstance("ECDH").run {
            init(mine)
            doPhase(publicKey(theirPublic), true)
            generateSecret()
        }
        // Both sides must arrive at the same key, so both keys go in, sorted into
        // the same order on each phone. Without this, each side's idea of its
        // own key becomes the salt, and the two keys cannot agree.
        val (a, b) = if (compare(myPublic, theirPublic) <= 0) myPublic to theirPublic else theirPublic to myPublic
        val salt = MessageDigest.getInstance("SHA-256").digest(a + b)
        val info = "momentum-e2e-v1".toByteArray()
        // AES-256 needs 32 bytes of key.
        val key = hkdf(raw, salt, info, 32)
        // The raw shared secret is wiped once the chat key has been derived from it.
        raw.fill(0)
        // The salt also serves as the associated data every sealed message is bound to.
        return ChatKey(SecretKeySpec(key, "AES"), salt)
    }

    /**
     * Compares bytes as unsigned values, so 0x80 sorts after 0x7f; on a shared prefix the shorter
     * array comes first.
     */
    private fun compare(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Extract step: the salt keys an HMAC over the shared secret, giving the pseudorandom key
        // used below.
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        // Expand step. One HMAC-SHA256 block is 32 bytes, so for a 32-byte key this loop runs
        // once, with counter 1.
        while (offset < length) {
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous = mac.doFinal()
            val take = minOf(previous.size, length - offset)
            System.arraycopy(previous, 0, out, offset, take)
            offset += take
            counter += 1
        }
        return out
    }

    // =======================================================================
    // Encrypting and reading
    // =======================================================================

    /** Encrypt a message. Returns the text to send, and nothing readable about it. */
    fun seal(key: ChatKey, plaintext: String): String {
        // Blank text and text over 1400 UTF-8 bytes both throw here.
        if (plaintext.isBlank() || !fits(plaintext)) {
            // This says *why*, rather than failing silently.
            throw IllegalArgumentException("This message is too long to encrypt. Split it into two.")
        }
        // A fresh random nonce for every message; it travels in front of the ciphertext so open
        // can read it back.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key.key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(key.aad)
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return "$MSG_HEAD$MSG_TAG${b64.encodeToString(nonce + ciphertext)}]"
    }

    /** Decrypt, or null. A message we cannot read is never a reason to stop. */
    fun open(key: ChatKey, content: String): String? {
        // Any failure, from bad base64 to a wrong key or altered bytes, ends in null.
        return try {
            val body = between(content, MSG_TAG) ?: return null
            val raw = unb64.decode(body)
            // Must exceed 12 nonce bytes plus 16 tag bytes, leaving at least one byte of text.
            require(raw.size > 28)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the nonce; the rest is ciphertext with the 16-byte tag at its
            // end.
            cipher.init(Cipher.DECRYPT_MODE, key.key, GCMParameterSpec(128, raw, 0, 12))
            cipher.updateAAD(key.aad)
            String(cipher.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
        } catch (_: Throwable) {
            // GCM proves integrity, so a message is either exactly what was sent
            // or fails.
            null
        }
    }

    // =======================================================================
    // The security code
    // =======================================================================

    /** Both phones run this over the same two keys, so they get the same code. */
    fun securityCode(a: ByteArray, b: ByteArray): String {
        // Sorted as in chatKey, so the argument order does not change the code.
        val (x, y) = if (compare(a, b) <= 0) a to b else b to a
        var data = x + y
        // Deliberately slow. A code that can be brute-forced is not a code.
        repeat(1024) {
            data = MessageDigest.getInstance("SHA-512").digest(data + "momentum-e2e-code".toByteArray())
        }
        // Twelve groups of five digits, each taken from the next five bytes.
        return buildString {
            var i = 0
            // SHA-512 gives 64 bytes and twelve groups read only the first 60, so the index wrap
            // never takes effect.
            while (length < 60) {
                val chunk = ((data[i % data.size].toLong() and 0xff) shl 32) or
                        ((data[(i + 1) % data.size].toLong() and 0xff) shl 24) or
                        ((data[(i + 2) % data.size].toLong() and 0xff) shl 16) or
                        ((data[(i + 3) % data.size].toLong() and 0xff) shl 8) or
                        (data[(i + 4) % data.size].toLong() and 0xff)
                // The modulo keeps each group below 100000 and %05d pads it, so every group adds
                // exactly five digits; 60 digits make twelve space-separated groups.
                append("%05d".format(chunk % 100000))
                i += 5
            }
        }.chunked(5).joinToString(" ")
    }
}
