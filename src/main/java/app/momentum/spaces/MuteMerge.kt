package app.momentum.spaces

/**
 * Merge server mute rows with local state.
 *
 * Server rows that mute neither posts nor stories are dropped, and a later
 * row for the same user id replaces an earlier one. For ids with a pending
 * local change, the local row wins, or the entry is removed if there is no
 * local row.
 */
object MuteMerge {

    fun merge(
        local: Map<String, MutedPerson>,
        server: List<MutedPerson>,
        pending: Set<String>,
    ): Map<String, MutedPerson> {
        // When an id repeats, associateBy keeps the last row. For A(posts) then A(none), the
        // filter first drops A(none), so the A(posts) row remains.
        val next = server
            .filter { it.posts || it.stories }
            .associateBy { it.id }
            .toMutableMap()
        for (id in pending) {
            // A pending id with no local row is removed even if the server still lists it, because
            // the local unmute has not synced yet.
            local[id]?.let { next[id] = it } ?: next.remove(id)
        }
        return next
    }
}
