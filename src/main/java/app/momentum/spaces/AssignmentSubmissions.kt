package app.momentum.spaces

import app.momentum.account.Coursework
import app.momentum.account.TimetableClient

/** Fetches a single assignment's submissions; empty on any failure. */
internal suspend fun assignmentSubmissions(
    client: TimetableClient,
    org: String,
    assignment: Coursework.Assignment,
): List<Coursework.Submission> =
    runCatching { client.submissions(org, role = "student", assignmentId = assignment.id) }
        .getOrDefault(emptyList())
