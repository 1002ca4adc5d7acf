package app.momentum.account

import java.time.LocalDate

/**
 * Task assignment and due dates, encoded as activity lines inside a description
 * and its discussion. The LAST matching line wins.
 *
 *   👤 Assigned to [name] · momentum://profile/<uuid>   — assign
 *   👤 Unassigned                                        — unassign
 *   📅 Due <yyyy-MM-dd>                                  — due date
 *   📅 No due date                                       — clear
 */
object TaskMeta {

    private const val ASSIGNED_PREFIX = "👤 Assigned to"
    private const val UNASSIGNED = "👤 Unassigned"
    private const val DUE_PREFIX = "📅 Due"
    private const val NO_DUE = "📅 No due date"

    /**
     * The 80-character name cap mirrors take(80) in assignLine; the id must be 36 lowercase hex
     * digits or dashes.
     */
    private val ASSIGN = Regex("^👤 Assigned to (.{1,80}) · momentum://profile/([0-9a-f-]{36})$")
    private val DUE = Regex("^📅 Due (\\d{4}-\\d{2}-\\d{2})$")

    /** One line naming the assignee, with a link to their profile. */
    fun assignLine(name: String, profileId: String): String =
        "$ASSIGNED_PREFIX ${name.replace('\n', ' ').trim().take(80)} · ${ShareLink.profile(profileId)}"

    fun unassignLine(): String = UNASSIGNED
    /**
     * LocalDate prints ISO yyyy-MM-dd for four-digit years, which DUE reads back.
     */
    fun dueLine(date: LocalDate?): String = if (date != null) "$DUE_PREFIX $date" else NO_DUE

    /** True if [text] is a TaskMeta activity line. */
    fun isActivity(text: String): Boolean {
        val t = text.trim()
        return ASSIGN.matches(t) || DUE.matches(t) || t == UNASSIGNED || t == NO_DUE
    }

    /**
     * A null field means unset or cleared; no line sets it.
     */
    data class State(val assigneeId: String?, val assigneeName: String?, val due: LocalDate?)

    /** The current state an activity trail [description]+[discussion] encodes (last line wins). */
    fun state(description: String, discussion: List<String>): State {
        var assigneeId: String? = null
        var assigneeName: String? = null
        var due: LocalDate? = null
        /**
         * Description lines come first, then discussion in order, so any later line overrides
         * earlier ones.
         */
        for (line in (listOf(description) + discussion).flatMap { it.lines() }) {
            // Trimming lets indented activity lines still count, matching isActivity.
            val t = line.trim()
            ASSIGN.matchEntire(t)?.let {
                assigneeName = it.groupValues[1]
                assigneeId = it.groupValues[2]
            }
            if (t == UNASSIGNED) { assigneeName = null; assigneeId = null }
            // A line that fits the pattern but is no real date, such as month 13, clears due
            // instead of keeping the earlier value.
            DUE.matchEntire(t)?.let { due = runCatching { LocalDate.parse(it.groupValues[1]) }.getOrNull() }
            if (t == NO_DUE) due = null
        }
        return State(assigneeId, assigneeName, due)
    }

    /** The description text proper: the body with every activity line stripped. */
    fun description(body: String): String =
        body.lines().filter { !isActivity(it) }.joinToString("\n").trim()
}
