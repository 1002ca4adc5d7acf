/*
 * Builds a callback that flips a message's pin, passing the inverse of pinned.
 */
package app.momentum.spaces

import app.momentum.account.ChatMessage

private fun TogglePin(vm: InboxViewModel, m: ChatMessage): () -> Unit = { vm.pin(m, !m.pinned) }
