/*
 * Builds a callback that makes the given message the view model's reply target.
 */
package app.momentum.spaces

import app.momentum.account.ChatMessage

private fun SetReplyTo(vm: InboxViewModel, m: ChatMessage): () -> Unit = { vm.replyTo = m }
