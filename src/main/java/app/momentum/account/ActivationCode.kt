package app.momentum.account

// The secret part of the invite: 12 characters from a 31-symbol alphabet - no 0/O or 1/I/L.
// The check here only catches typos before a trip to the server; the server is the authority.
object ActivationCode {
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    // Normalised, upper-case form of what was typed.
    fun normal(typed: String): String =
        typed
            .replace("".toRegex(), "")
            .uppercase()

    fun valid(typed: String): Boolean {
        val code = normal(typed)
        return code.length == 12 && code.all { it in ALPHABET }
    }

    // Groups the code in fours: ABCD-EFGH-JKMN.
    fun pretty(typed: String): String = normal(typed).chunked(4).joinToString("-")

    // Let the dash appear by itself and cap the secret at the real length.
    fun typing(input: String): String =
        normal(input)
            .filter { it in ALPHABET }
            .take(12)
            .chunked(4)
            .joinToString("-")
}
