/*
 * Builds a callback that asks the view model to retry the given message.
 */
package app.momentum.spaces

import app.momentum.account.ChatMessage

private fun Retry(vm: InboxViewModel, m: ChatMessage): () -> Unit = { vm.retry(m) }
