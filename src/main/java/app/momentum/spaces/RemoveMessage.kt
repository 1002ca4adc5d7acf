/*
 * Builds a callback that only puts the given message into the removing state.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState
import app.momentum.account.ChatMessage

private fun RemoveMessage(m: ChatMessage, removing: MutableState<ChatMessage?>): () -> Unit = { removing.value = m }
