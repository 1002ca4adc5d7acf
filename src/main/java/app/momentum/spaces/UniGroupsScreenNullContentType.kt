/*
 * Gives every conversation a null content type, so all rows are treated alike.
 */
package app.momentum.spaces

import app.momentum.account.Conversation

internal object UniGroupsScreenNullContentType : Function1<Conversation, Void?> {
    operator override fun invoke(item: Conversation): Void? = null
}
