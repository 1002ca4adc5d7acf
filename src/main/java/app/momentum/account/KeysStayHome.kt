package app.momentum.account

import java.util.Base64
import java.util.Locale

/**
 * Pure rules for keys and approvals: how a wrapped key and an approval
 * code read, and the exact texts a device login or an approval signs.
 */
object KeysStayHome {

    /** The typed approval code: 8 characters, this alphabet. */
    const val CODE_LENGTH = 8

    // Eight digits and twenty-three letters; 0, 1, I, L and O are left
    // out so they cannot be misread.
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"

    /** Base64url without padding — compact in a QR and a URL. */
    fun b64url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Throws IllegalArgumentException on text that is not Base64url. Input without padding is
     * accepted, so it reads what b64url writes.
     */
    fun fromB64url(text: String): ByteArray =
        Base64.getUrlDecoder().decode(text)

    /** A typed or QR-carried code, validated. Null when it is not one.
     *  Tolerant of case, spaces, and a single dash in the middle
     *  (XXXX-XXXX); any other leftover is not a code. */
    fun code(input: String): String? {
        // Spaces are removed before the length check, so "ab cd 2345" counts as eight characters.
        var s = input.trim().uppercase(Locale.ROOT).replace(" ", "")
        // Only a dash at index 4 of a nine-character string is dropped. A dash anywhere else
        // leaves the length or the characters wrong, so the result is null.
        if (s.length == 9 && s[4] == '-') s = s.removeRange(4, 5)
        if (s.length != CODE_LENGTH) return null
        // Case was already folded, so only the excluded characters (0, 1, I, L, O) and symbols
        // fail here.
        return if (s.all { it in ALPHABET }) s else null
    }

    /** The code as it reads on a screen: XXXX-XXXX.
     *  The grouping is for the eyes only — [code] removes the dash again. */
    fun display(code: String): String =
        if (code.length == CODE_LENGTH)
            /**
             * Only codes of exactly eight characters are grouped. Anything else passes through
             * unchanged.
             */
            code.take(4) + "-" + code.drop(4)
        else code

    /**
     * A keystroke-safe version for the entry box: only characters of the
     * alphabet, capped at the code's length, grouped like
     * [display] as it is typed.
     */
    fun typing(input: String): String {
        // The filter also drops the dash, so feeding the grouped text back in gives the same
        // result. For example, "abcd2345x" becomes "ABCD-2345".
        val clean = input.uppercase(Locale.ROOT).filter { it in ALPHABET }.take(CODE_LENGTH)
        return if (clean.length > 4) clean.take(4) + "-" + clean.drop(4) else clean
    }

    /** The code a QR opened the app with — from the deep link
     *  `momentum://approve/<code>`. Null when it is not an approval link. */
    fun codeFromLink(link: String?): String? {
        // The pattern only admits the shape. It allows an optional trailing slash and is
        // case-blind on the scheme too. The real check is left to code().
        val match = Regex(
            """momentum://approve/([A-Za-z0-9-]{8,9})/?""",
            RegexOption.IGNORE_CASE
        ).matchEntire(link?.trim() ?: return null) ?: return null
        return code(match.groupValues[1])
    }

    // ------------------------------------------------------------------
    // Authorizing a device login
    //
    // The text layout is fixed, so every client signs a byte-identical
    // string.
    // ------------------------------------------------------------------

    /** The text a device signs to prove it holds its key. */
    fun deviceLoginText(challengeId: String, challenge: String,
                        deviceId: String): String =
        "momentum-device-login-v1\n$challengeId\n$challenge\n$deviceId"

    /** The text a QR approval signs: the request, the product, the
     *  approval code and the choice. */
    fun qrText(requestId: String, product: String, code: String,
               choice: Int): String =
        "momentum-qr-v1\n$requestId\n$product\n$code\n$choice"

    // ------------------------------------------------------------------
    // The names the approver sees
    //
    // Device names are cleaned here: control characters stripped,
    // whitespace collapsed, length capped. Rules of shape only, no
    // list of words.
    // ------------------------------------------------------------------

    /** A device name as a person may see it: rules of shape only.
     *  Blank after cleaning means no name. */
    fun deviceName(input: String): String? {
        // Control characters are removed, not turned into spaces, so "a\nb" becomes "ab". Only the
        // other whitespace collapses to one space.
        val cleaned = input.filterNot { it.isISOControl() }
            .replace(Regex("\\s+"), " ").trim().take(60)
        return if (cleaned.isBlank()) null else cleaned
    }
}
