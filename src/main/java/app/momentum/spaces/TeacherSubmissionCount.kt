/*
 * Sums the submitted-state submissions across one class's teacher-role assignments and pairs the
 * total with the class name.
 */
package app.momentum.spaces

import app.momentum.account.Coursework
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass

/** Count of received (submitted) work across every assignment in one of the teacher's classes. */
internal suspend fun teacherSubmissionCount(
    name: String,
    client: TimetableClient,
    org: String,
    id: String,
): Pair<String, Int> {
    val uc = UniClass(id, name)
    val asg = runCatching { client.assignments(org, role = "teacher", cls = uc) }.getOrDefault(emptyList())
    var received = 0
    for (a in asg) {
        // A failing assignment adds zero and the loop continues, so counts 2, failure, 3 total 5.
        val subs = runCatching { client.submissions(org, role = "teacher", assignmentId = a.id) }.getOrDefault(emptyList())
        received += subs.count { it.state == "submitted" }
    }
    return name to received
}
