/*
 * Draws one row of the close-friends candidate list: the index picks a Person from items,
 * PersonLine shows it with a filled Add button, and tapping the button calls
 * vm.setCloseFriend(person, true).
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.momentum.account.Person
import app.momentum.design.MomentumTokens

class CloseFriendsCandidateContent(
    private val items: List<Person>,
    private val vm: SocialViewModel,
    private val t: MomentumTokens,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val person = items[index]
        // Opens a replace group that the endReplaceGroup call after PersonLine must close, so the
        // two calls stay paired.
        currentComposer.startReplaceGroup(1621159137)
        // A username "ann" shows as "@ann"; with no username the second line is null.
        PersonLine(
            person = person,
            model = vm,
            second = person.username?.let { "@$it" },
            actions = {
                Button(onClick = { vm.setCloseFriend(person, true) },
                    modifier = Modifier.heightIn(min = 44.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = t.action,
                        contentColor = t.onAction))
                    {
                    Text("Add")
                }
            },
        )
        currentComposer.endReplaceGroup()
    }
}
