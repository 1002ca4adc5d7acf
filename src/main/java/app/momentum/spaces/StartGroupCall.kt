/*
 * Starts a group call for a conversation by passing its group and devices to the calls view model.
 */
package app.momentum.spaces

import app.momentum.account.Conversation

internal suspend fun startGroupCall(vm: InboxViewModel, c: Conversation, calls: CallsViewModel, video: Boolean) {
    // A null result from groupForCall starts no call.
    vm.groupForCall(c)?.let { (group, devices) -> calls.callGroup(group, devices, video) }
}
