package app.momentum.account

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Coursework — pure functions behind the assignment and submission screens; no Android, no UI.
 * It turns the raw student and assignment lists into what those screens render:
 *
 *  - [forStudent] groups a student's assignments into what they need to do, in order — to revise,
 *    overdue, this week, later, no date, waiting on the teacher, and done.
 *  - [stats] summarises one class-assignment for a teacher — who's handed in, who's missing or
 *    late, what still needs marking, and how many went back or were accepted.
 *
 * Due dates are calendar dates; submission times are epoch milliseconds, turned into a calendar
 * date in a given time zone when they're compared with a due date.
 */
object Coursework {

    data class Assignment(
        val id: String,
        val classId: String,
        val className: String,
        val type: String,
        val title: String,
        val description: String,
        val due: LocalDate?,
    )

    /**
     * The states compared as strings here are "submitted", "changes_requested" and "accepted". Any
     * other state reads as handed in.
     */
    data class Submission(
        val id: String,
        val assignmentId: String,
        val studentId: String,
        val type: String,
        val content: String,
        val at: Long,
        val state: String,
        val grade: String?,
        val feedback: String?,
        val revision: Int,
    )

    /** What a student needs to do with an assignment, in priority order (most urgent first). */
    enum class Group { Redo, Overdue, ThisWeek, Later, NoDate, Waiting, Done }

    /** One assignment from the student's side: its [mine] submission, if any, and which [group] it's in. */
    data class Item(val a: Assignment, val mine: Submission?, val group: Group)

    /** A teacher's read of how one class-assignment has gone down, for the task card's actions. */
    data class Stats(
        val students: Int,
        val handedIn: Int,
        val missing: List<String>,
        val late: List<String>,
        val toMark: List<Submission>,
        val changes: Int,
        val accepted: Int,
    )

    /** The calendar date, in [zone], on which a submission was handed in. */
    fun handedInOn(s: Submission, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(s.at).atZone(zone).toLocalDate()

    /** Whether a submission was handed in after the assignment's due date. */
    fun late(a: Assignment, s: Submission, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        a.due != null && handedInOn(s, zone).isAfter(a.due)

    /**
     * Places an assignment in a student's view into one of [Group].
     *
     * - `Redo` — the teacher sent it back; needs revising.
     * - `Done` — accepted; settled.
     * - `Waiting` — handed in, waiting on the teacher.
     * - `NoDate` — no due date to plan around.
     * - `Overdue` — due before today.
     * - `ThisWeek` — due within the next seven days (today inclusive).
     * - `Later` — due more than a week out.
     */
    fun group(a: Assignment, mine: Submission?, today: LocalDate): Group = when {
        /**
         * Submission state is checked before the due date, so an overdue assignment that has been
         * handed in shows as Waiting, not Overdue.
         */
        mine?.state == "changes_requested" -> Group.Redo
        mine?.state == "accepted" -> Group.Done
        mine != null -> Group.Waiting
        a.due == null -> Group.NoDate
        a.due.isBefore(today) -> Group.Overdue
        /**
         * This range covers eight calendar dates. With today the 1st, a due date of the 8th is
         * ThisWeek and the 9th is Later.
         */
        !a.due.isAfter(today.plusDays(7)) -> Group.ThisWeek
        else -> Group.Later
    }

    /**
     * A student's assignments with their submissions and groups. Group order comes first,
     * then due date (undated last), then title — so what's urgent reads at the top.
     */
    fun forStudent(assignments: List<Assignment>, mine: List<Submission>, today: LocalDate): List<Item> {
        // If an assignment has several submissions, the last one in the list wins. List order
        // decides this, not the revision number.
        val byAssignment = mine.associateBy { it.assignmentId }
        // Undated items sort as LocalDate.MAX, so they come last within their group.
        return assignments.map { a ->
            Item(a, byAssignment[a.id], group(a, byAssignment[a.id], today))
        }.sortedWith(compareBy<Item> { it.group.ordinal }.thenBy { it.a.due ?: LocalDate.MAX }.thenBy { it.a.title })
    }

    /** Days from [today] until the assignment is due, or null when it has no due date. */
    fun daysLeft(a: Assignment, today: LocalDate): Long? =
        a.due?.let { ChronoUnit.DAYS.between(today, it) }

    /**
     * Summarises one class-assignment for the teacher, taking one submission per student. A
     * `missing` student is one with no submission record; `late` means the submission date falls
     * after the due date; `toMark` is the `submitted` records awaiting a decision, oldest first.
     */
    fun stats(a: Assignment, students: List<String>, subs: List<Submission>, zone: ZoneId = ZoneId.systemDefault()): Stats {
        // Submissions for other assignments or from students outside the roster are dropped. A
        // student with several submissions keeps only the last one in the list.
        val byStudent = subs.filter { it.assignmentId == a.id && it.studentId in students }
            .associateBy { it.studentId }
        // A student counts as missing when they have no record, whatever the due date. A
        // submission made on the due date itself, in the given zone, is not late.
        return Stats(
            students = students.size,
            handedIn = byStudent.size,
            missing = students.filter { !byStudent.containsKey(it) },
            late = byStudent.values.filter { late(a, it, zone) }.map { it.studentId },
            toMark = byStudent.values.filter { it.state == "submitted" }.sortedBy { it.at },
            changes = byStudent.values.count { it.state == "changes_requested" },
            accepted = byStudent.values.count { it.state == "accepted" },
        )
    }

    /**
     * The teacher's quick-read cell text for one student × assignment: a check mark or grade once
     * accepted, "redo" when it's been sent back, "to mark" when it's in, "missing" when overdue,
     * and a dash otherwise.
     */
    fun cell(a: Assignment, s: Submission?, today: LocalDate): String = when {
        // A student with no submission shows "missing" only once the due date has passed. On the
        // due day itself it shows a dash.
        s == null -> if (a.due != null && a.due.isBefore(today)) "missing" else "—"
        // A blank or absent grade falls back to the check mark.
        s.state == "accepted" -> s.grade?.takeIf { it.isNotBlank() } ?: "✓"
        s.state == "changes_requested" -> "redo"
        else -> "to mark"
    }
}
