/*
 * Draws the person at a lazy-list index through PersonChatRow, also handing it dismiss so the
 * sheet can close; a non-Person item fails the cast.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.momentum.account.Person

class NewMessageSheetPersonRow(
    private val items: List<*>,
    private val vm: InboxViewModel,
    private val social: SocialViewModel,
    private val dismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i] as Person
        PersonChatRow(p, vm, social, dismiss)
    }
}
