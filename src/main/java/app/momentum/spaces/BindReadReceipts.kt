package app.momentum.spaces

import app.momentum.account.DemoReceiptsClient

/** Loads the read-receipts setting; a failure leaves the model's value unchanged. */
internal class BindReadReceipts(
    private val client: DemoReceiptsClient,
    private val model: InboxViewModel,
) {
    suspend fun run() {
        // Only the value the client returns is stored; any exception is swallowed here.
        runCatching { client.readReceipts() }.onSuccess { model.readReceipts = it }
    }
}
