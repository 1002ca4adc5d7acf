/*
 * Click callback that asks the view model to open the conversation captured when it was built.
 */
package app.momentum.spaces

import app.momentum.account.Conversation

internal class UniGroupsScreenOpenConversation(private val vm:InboxViewModel, private val conversation:Conversation): Function0<Unit> {
    override fun invoke() {
        vm.openConversation(conversation)
    }
}
