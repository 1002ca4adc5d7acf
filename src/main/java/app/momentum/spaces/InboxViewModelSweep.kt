package app.momentum.spaces

import app.momentum.account.Conversation
import app.momentum.account.DemoReceiptsClient
import app.momentum.account.Receipts
import kotlinx.coroutines.CoroutineScope

/** Thread-fetches each due conversation and reports newly delivered messages. */
internal suspend fun CoroutineScope.sweepDelivered(
    due: List<Conversation>, vm: InboxViewModel, r: DemoReceiptsClient,
) {
    for (c in due) {
        // A failure skips only this conversation, leaving its swept entry unchanged.
        runCatching {
            val page = vm.client.thread(c)
            val newest = Receipts.newestFromThem(page.messages)
            // Reports only past the last reported value; an unreported route counts as 0.
            if (newest > (vm.deliveredReported[c.route] ?: 0L)) {
                r.report(c.route, newest, null)
                vm.deliveredReported[c.route] = newest
            }
            vm.swept[c.route] = c.at      // remember the activity time this thread was swept at
        }
    }
}
