package app.momentum.spaces

import app.momentum.account.Conversation

/** Opens the pay sheet with the conversation's saved profile when one is
 *  found and accepted, otherwise starts a plain payment for the conversation.
 *  Payment messages are posted into the conversation. */
internal suspend fun threadScreenPay(
    upi: UpiViewModel,
    vm: InboxViewModel,
    c: Conversation,
) {
    // Set before either payment path starts, so both post into this conversation.
    upi.tellChat = { text -> vm.post(text) }
    val best = vm.profileIdFor(c)
    // && short-circuits, so chooseProfile only runs with a non-null id.
    val started = best != null && upi.chooseProfile(best, c.title) != null
    if (!started) upi.startPay(chatTitle = c.title)
}
