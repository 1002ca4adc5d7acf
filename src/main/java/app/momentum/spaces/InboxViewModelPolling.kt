package app.momentum.spaces

import app.momentum.account.Conversation
import app.momentum.account.CoreError
import app.momentum.account.MessageMerge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls the open conversation every 3s while this polling generation is current.
internal suspend fun CoroutineScope.pollInbox(
    gen: Int, vm: InboxViewModel, conversation: Conversation,
) {
    var tick = 0
    // Stops when the scope is cancelled or a newer generation supersedes gen.
    while (isActive && gen == vm.generation) {
        delay(3_000)
        // Every second tick (~6s), re-check the uni address.
        val dmCheckUni = conversation.myUni != null
        if (dmCheckUni) {
            tick += 1
            if (tick % 2 == 0) vm.checkUni(conversation, gen)
        }
        // Only confirmed seqs advance the cursor; with none confirmed it is 0 and the whole
        // history is requested.
        val after = vm.messages.filter { it.isConfirmed }.maxOfOrNull { it.seq } ?: 0L
        try {
            val fresh = vm.client.newer(conversation, after)
            // Rechecked after the suspending fetch so a superseded poll never overwrites messages.
            if (gen == vm.generation && fresh.isNotEmpty()) {
                vm.messages = MessageMerge.merge(vm.messages, fresh)
                // advance the read marker to the newest arrival
                vm.markRead(conversation, fresh.maxOf { it.at })
            }
            // delivered+read sync
            if (gen == vm.generation) vm.syncReceipts(conversation, gen)
        } catch (e: Exception) {
            // errors are swallowed; unauthorized errors are still handled.
            if (e is CoreError && e.unauthorized) vm.handle(e)
        }
    }
}
