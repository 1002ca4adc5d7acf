/*
 * Normalizes and checks Momentum IDs and password shape for sign-in. canonical feeds isCurrent and
 * isLegacy. problem tests in a fixed order (blank, legacy, current format, empty password,
 * password shape) and returns the first message, or null when all pass.
 */
package app.momentum.account

object MomentumIdRules {
    private val normal = Regex("VNW-[0-9]{4}-[A-Z]{2}-[0-9]{4}")
    private val founder = Regex("VNW-[0-9]{4}-[A-Z]{2}-FE-[A-Z0-9]{1,24}-[0-9]{4}")
    private val legacy = Regex("NW-[0-9]{6}")

    /** Trims and upper-cases the ID; a bare six-digit number gets the "NW-" prefix. */
    fun canonical(value: String): String = value.trim().uppercase().let {
        // For example, " 123456 " becomes "NW-123456", which then matches the legacy pattern.
        if (Regex("[0-9]{6}").matches(it)) "NW-$it" else it
    }

    fun isCurrent(value: String): Boolean = canonical(value).let {
        // A founder ID ending in "-0000" is rejected even though the pattern matches it.
        normal.matches(it) || (founder.matches(it) && !it.endsWith("-0000"))
    }

    fun isLegacy(value: String): Boolean = legacy.matches(canonical(value))

    /** At most 128 code points and 512 UTF-8 bytes, no control or surrogate characters. */
    fun passwordShape(value: String): Boolean {
        var points = 0
        var bytes = 0
        var index = 0
        while (index < value.length) {
            val code = Character.codePointAt(value, index)
            when (Character.getType(code)) {
                Character.CONTROL.toInt(), Character.SURROGATE.toInt() -> return false
            }
            points += 1
            // Adds the UTF-8 length of each code point, so "é" (0xE9) counts 2 bytes.
            bytes += when {
                code <= 0x7F -> 1
                code <= 0x7FF -> 2
                code <= 0xFFFF -> 3
                else -> 4
            }
            if (points > 128 || bytes > 512) return false
            index += Character.charCount(code)
        }
        // An empty string has zero points and fails.
        return points > 0
    }

    fun problem(identifier: String, password: String): String? = when {
        identifier.isBlank() -> "Enter your current Momentum ID."
        // Checked before isCurrent so NW numbers get their own message.
        isLegacy(identifier) ->
            "Use your current Momentum ID (VNW-…). Previous NW numbers stay in your private history."
        !isCurrent(identifier) ->
            "That doesn't look like a Momentum ID. It looks like VNW-1234-AB-5678."
        password.isEmpty() -> "Enter your password."
        !passwordShape(password) -> "Passwords can be up to 128 characters, without control characters."
        else -> null
    }
}
