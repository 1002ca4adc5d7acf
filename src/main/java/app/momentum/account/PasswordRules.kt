package app.momentum.account

/**
 * The frontend's length check for passwords: a long passphrase is accepted without complexity
 * rules; only empty, malformed, too-short and well-known passwords are rejected.
 */
object PasswordRules {
    /** Minimum length, in code points. */
    const val MIN = 15
    const val MAX = 128
    const val MAX_BYTES = 512

    /** Well-known passwords that are rejected. */
    private val BLOCKED = setOf(
        "passwordpassword", "password123456789", "123456789012345", "1234567890123456",
        "qwertyuiopasdfgh", "letmeinletmein123", "correct horse battery staple",
        "Password123456789",
    )

    /**
     * A surrogate pair counts as one code point toward MIN.
     */
    fun points(value: String): Int = value.codePointCount(0, value.length)
    fun bytes(value: String): Int = value.toByteArray(Charsets.UTF_8).size

    /** The rule a password breaks, or null once it clears ALL of them. */
    fun problem(value: String): String? = when {
        value.isEmpty() -> "Choose a password."
        // Shape is checked before length, so overlong or control-character input gets this message
        // rather than the length one.
        !MomentumIdRules.passwordShape(value) -> "Use at most $MAX characters ($MAX_BYTES bytes), without control characters."
        points(value) < MIN -> "Use a password of $MIN\u2013$MAX characters. Letters, numbers, symbols and spaces are supported."
        value in BLOCKED -> "This password is too common or compromised. Please choose a different one."
        else -> null
    }

    /** Strength meter progress in `[0,1]` — length is the strength. */
    fun meter(value: String): Float = (points(value) / 22f).coerceIn(0f, 1f)
}
