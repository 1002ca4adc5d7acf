/*
 * Asks the view model for a chat with the person. On success it calls onOpened before opening the
 * contact, and on failure it stores the message or a fallback. Either way it then clears opening.
 */
package app.momentum.spaces

import app.momentum.account.Person

private suspend fun personChatRowOpen(
    vm: InboxViewModel,
    p: Person,
    onOpened: () -> Unit,
    error: androidx.compose.runtime.MutableState<String?>,
    opening: androidx.compose.runtime.MutableState<Boolean>,
) {
    vm.chatWith(p.id)
        .onSuccess { c ->
            onOpened()
            vm.openContact(c)
        }
        .onFailure { error.value = it.message ?: "Couldn't open a chat." }
    opening.value = false
}
