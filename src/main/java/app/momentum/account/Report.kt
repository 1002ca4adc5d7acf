package app.momentum.account

import java.time.LocalDate

/**
 * The report for a **student**: attendance and every assignment of a class, for that one person.
 */
object Report {

    /** One class's report for one student: attendance + every assignment, with counts. */
    data class ClassReport(
        val className: String,
        val attendance: Attendance.Summary,
        val lines: List<Line>,
        val missing: Int,
        val waiting: Int,
        val graded: Int,
    )

    data class Line(val title: String, val due: LocalDate?, val result: String, val feedback: String?)

    /**
     * One class, one student. Assignments are ordered by due date (undated last), then by title.
     */
    fun forStudent(
        studentId: String,
        className: String,
        marks: List<Attendance.Mark>,
        assignments: List<Coursework.Assignment>,
        subs: List<Coursework.Submission>,
        today: LocalDate,
    ): ClassReport {
        /**
         * If a student has several submissions for one assignment, associateBy keeps the last one
         * in list order.
         */
        val mine = subs.filter { it.studentId == studentId }.associateBy { it.assignmentId }
        val lines = assignments
            .sortedWith(compareBy<Coursework.Assignment> { it.due ?: LocalDate.MAX }.thenBy { it.title })
            .map { a ->
                val s = mine[a.id]
                val result = when {
                    // Only a due date strictly before today counts as Missing. Due today or
                    // undated stays "Not handed in yet".
                    s == null -> if (a.due == null || !a.due.isBefore(today)) "Not handed in yet" else "Missing"
                    // A null or blank grade shows as "Accepted" instead.
                    s.state == "accepted" -> s.grade?.takeIf { it.isNotBlank() } ?: "Accepted"
                    s.state == "changes_requested" -> "Changes asked for"
                    else -> "Waiting for marks"
                }
                Line(a.title, a.due, result, s?.feedback)
            }
        val summary = Attendance.summary(marks.filter { it.studentId == studentId })
        /**
         * missing and waiting match the exact result labels above, so renaming a label changes
         * these counts. graded uses state because accepted lines may show grade text.
         */
        return ClassReport(
            className = className,
            attendance = summary,
            lines = lines,
            missing = lines.count { it.result == "Missing" },
            waiting = lines.count { it.result == "Waiting for marks" },
            graded = assignments.count { mine[it.id]?.state == "accepted" },
        )
    }
}
