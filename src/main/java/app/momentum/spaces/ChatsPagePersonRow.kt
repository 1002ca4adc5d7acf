/*
 * Draws the person at a lazy-list index through PersonChatRow with both view models; a non-Person
 * item fails the cast.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.momentum.account.Person

class ChatsPagePersonRow(
    private val items: List<*>,
    private val vm: InboxViewModel,
    private val social: SocialViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i] as Person
        PersonChatRow(p, vm, social)
    }
}
