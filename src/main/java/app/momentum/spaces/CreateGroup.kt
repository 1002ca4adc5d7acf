package app.momentum.spaces

/** Creates a group named [name] with [picks] as its members, then refreshes and opens it. */
internal class CreateGroup(
    private val picks: List<GroupPick>,
    private val model: InboxViewModel,
    private val name: String,
    private val done: () -> Unit,
) {
    suspend fun run() {
        val members = picks.map { model.route(it) }
        val group = model.client.createGroup(name, members)
        // done() runs before refresh and opening; if createGroup throws, none of them run.
        done()
        model.refresh()
        model.openConversation(group)
    }
}
