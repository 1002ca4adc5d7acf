package app.momentum.spaces

import app.momentum.account.DemoReceiptsClient

/** Sends the read-receipts setting; on failure the model's value becomes the opposite of [on]. */
internal class ChangeReadReceipts(
    private val client: DemoReceiptsClient,
    private val on: Boolean,
    private val model: InboxViewModel,
) {
    suspend fun run() {
        val result = runCatching { client.setReadReceipts(on) }
        // On success the model takes the client's returned value, which need not equal on.
        result.onSuccess { model.readReceipts = it }
        if (result.isFailure) model.readReceipts = !on
    }
}
