/*
 * Adapts a per-conversation key function into a lookup by index; these keys are non-null.
 */
package app.momentum.spaces

import app.momentum.account.Conversation

internal class UniGroupsScreenKey(private val key:(Conversation)->Any, private val items:List<Conversation>): Function1<Int, Any> {
    operator override fun invoke(index: Int): Any = key(items.get(index))
}
