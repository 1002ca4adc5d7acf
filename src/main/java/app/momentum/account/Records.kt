/*
 * Generates, normalises, hashes and checks claim codes, and turns a pasted roster into rows. parse
 * walks the text line by line and split breaks each line into cells. validRoll and a
 * case-insensitive set then decide whether the line becomes a Row or a problem message. Codes pass
 * through normalise before hashing or shape checks, so spacing, dashes and case never change the
 * result.
 */
package app.momentum.account

import java.security.MessageDigest
import java.security.SecureRandom

/** Claiming a registered identity.
 *
 *  The claim code is shaped so it can be read without being misheard: its
 *  alphabet has no 0/O or 1/I/L to confuse. 12 characters is ~60 bits. */
object Records {
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // 31 chars, no 0,O,1,I,L
    private val ROLL = Regex("[A-Za-z0-9][A-Za-z0-9/._-]{0,39}")
    private val random = SecureRandom()

    /** New random code, formatted `XXXX-XXXX-XXXX` for readability. */
    fun newCode(): String {
        // Each of the 12 characters is drawn independently with SecureRandom, so repeats are
        // allowed.
        val chars = (1..12).map { ALPHABET[random.nextInt(ALPHABET.length)] }
        return chars.joinToString("").chunked(4).joinToString("-")
    }

    /** Strip whatever the user typed it around: case, spaces, dashes. */
    fun normalise(code: String): String =
        code.replace(Regex("[\\s-]"), "").uppercase()

    /**
     * The code is normalised before digesting, so abcd efgh-jkmn and ABCD-EFGH-JKMN give the same
     * 64 lowercase hex characters.
     */
    fun hash(code: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(normalise(code).toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** A code has exactly the shape a fresh one would: 12 letters or digits. */
    fun looksLikeCode(code: String): Boolean {
        val n = normalise(code)
        return n.length == 12 && n.all { it.isLetterOrDigit() }
    }

    /**
     * The roll is trimmed first, then it needs 1 to 40 characters, starting with a letter or
     * digit.
     */
    fun validRoll(roll: String): Boolean = ROLL.matches(roll.trim())

    // ── The roster file ─────────────────────────────────────────────────────

    data class Row(val rollNo: String, val name: String, val programme: String, val batch: String)

    /** What a registration file yields. */
    data class Parsed(val rows: List<Row>, val problems: List<String>)

    /** Parses CSV or TSV. Accepts quoted fields (names contain commas) and a
     *  leading header row, recognised by its first cell naming the roll or id
     *  column. */
    fun parse(text: String): Parsed {
        val rows = mutableListOf<Row>()
        val problems = mutableListOf<String>()
        val seen = HashSet<String>()

        // i counts every raw line, blanks included, so messages give the file's own 1-based line
        // number.
        text.lines().forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEachIndexed

            val cells = split(line)
            // A header names the columns; it does not look like a person.
            if (i == 0 && cells.firstOrNull()?.lowercase()?.let {
                    it.contains("roll") || it == "id" || it.contains("reg")
                } == true) return@forEachIndexed

            val id = cells.getOrNull(0)?.trim().orEmpty()
            val name = cells.getOrNull(1)?.trim().orEmpty()

            when {
                // Checks run in order, so only valid, named rolls reach the duplicate check.
                !validRoll(id) ->
                    problems += "Line ${i + 1}: “${id.take(40)}” isn't a roll number."
                name.isBlank() ->
                    problems += "Line ${i + 1}: no name for ${id.uppercase()}."
                // seen.add returns false for a roll already taken, compared upper-cased, so R12
                // and r12 clash and the first is kept.
                !seen.add(id.uppercase()) ->
                    problems += "Line ${i + 1}: ${id.uppercase()} is listed twice."
                else -> rows += Row(
                    rollNo = id.uppercase(),
                    name = name.take(120),
                    programme = cells.getOrNull(2)?.trim().orEmpty().take(120),
                    batch = (cells.getOrNull(3)?.trim() ?: "").take(40),
                )
            }
        }
        return Parsed(rows, problems)
    }

    /** One line into cells. Splits on tabs if the line has one, otherwise on
     *  commas; separators inside quotes don't count, and a doubled quote inside
     *  quotes stands for one quote. */
    private fun split(line: String): List<String> {
        // The separator is chosen per line, and a tab anywhere, even quoted, makes the whole line
        // tab-split.
        val sep = if (line.contains('\t')) '\t' else ','
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (c == '"') {
                // A doubled quote inside quotes appends one quote and skips the second, and any
                // other quote only toggles quoted, so "Doe, Jane",BSc gives Doe, Jane and BSc.
                if (quoted && i + 1 < line.length && line[i + 1] == '"') {
                    cur.append('"'); i++
                } else quoted = !quoted
            } else if (c == sep && !quoted) {
                out += cur.toString(); cur.clear()
            } else cur.append(c)
            i++
        }
        // The last cell is always added, so a trailing separator yields an empty final cell.
        out += cur.toString()
        return out
    }

    /** The key rolls are displayed in. Numbers run to their own length, so a
     *  plain string sort would file 100 before 9; padding fixes that without
     *  parsing anything. */
    fun sortKey(roll: String): String =
        "\\d+".toRegex().replace(roll.uppercase()) { it.value.padStart(10, '0') }
}
