/*
 * Holds MessageMerge.key as a function value that maps each chat message to a string.
 */
package app.momentum.spaces

import app.momentum.account.ChatMessage
import app.momentum.account.MessageMerge

private val MessageKey: (ChatMessage) -> String = MessageMerge::key
