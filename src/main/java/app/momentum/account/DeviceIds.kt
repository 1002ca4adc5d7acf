package app.momentum.account

import java.security.SecureRandom
import java.util.Base64

/**
 * Generates and validates demo device IDs.
 * Format `DEV-XXXX-XXXX` over an alphabet without 0/O/1/I/L.
 */
object DeviceIds {
    /**
     * The alphabet has 31 characters, so 8 of them give 31^8 ≈ 8.5 × 10^11 IDs.
     */
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    private val FORMAT =
        Regex("DEV-[$ALPHABET]{4}-[$ALPHABET]{4}")

    fun generate(random: SecureRandom = SecureRandom()): String {
        val body = CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] }
        return "DEV-" + String(body, 0, 4) + "-" + String(body, 4, 4)
    }

    /**
     * Null is invalid, and the whole string must match the format.
     */
    fun valid(id: String?): Boolean = id != null && FORMAT.matches(id)

    /** A random 32-byte secret, URL-safe Base64 without padding. */
    fun secret(random: SecureRandom = SecureRandom()): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
}
