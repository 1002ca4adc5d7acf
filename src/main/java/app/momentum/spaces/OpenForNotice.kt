package app.momentum.spaces

import app.momentum.account.TimetableClient

/** Opens the space for the first known role the user holds at their first university. */
suspend fun openForNotice(client: TimetableClient, model: TodayViewModel) {
    // Any client failure, or a user with none of these roles, ends here without opening a space.
    val s = runCatching {
        val uni = client.universities().firstOrNull() ?: return
        val roles = client.roles(uni.id)
        // Picks the first role from this ordered list that the user holds.
        listOf("student", "teacher", "head", "admin").firstOrNull { roles.contains(it) }
    }.getOrNull() ?: return
    model.open(s)
}
