/*
 * Loads one class's student-role assignments by wrapping the id and name into a class value; any
 * thrown failure yields an empty list.
 */
package app.momentum.spaces

import app.momentum.account.Coursework
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass

/** Fetches one class's assignments; empty on any failure. */
internal suspend fun studentAssignments(
    client: TimetableClient,
    org: String,
    id: String,
    name: String,
): List<Coursework.Assignment> {
    val c = UniClass(id, name)
    return runCatching { client.assignments(org, role = "student", cls = c) }
        .getOrDefault(emptyList())
}
