/*
 * Draws one row of the close-friends member list: the index picks a Person from items, PersonLine
 * shows it with an outlined Remove button, and tapping the button calls vm.setCloseFriend(person,
 * false).
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.momentum.account.Person
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

class CloseFriendsMemberContent(
    private val items: List<Person>,
    private val vm: SocialViewModel,
    private val t: MomentumTokens,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the index is outside items.
        val person = items[index]
        // This replace group must be closed by the endReplaceGroup call after PersonLine.
        currentComposer.startReplaceGroup(-1143046792)
        // The Remove label is passed through tr and drawn in t.text, while the candidate row shows
        // a plain "Add".
        PersonLine(
            person = person,
            model = vm,
            second = person.username?.let { "@$it" },
            actions = {
                OutlinedButton(
                    onClick = { vm.setCloseFriend(person, false) },
                    modifier = Modifier.heightIn(min = 44.dp))
                    { Text(tr("Remove"), color = t.text) }
            },
        )
        currentComposer.endReplaceGroup()
    }
}
