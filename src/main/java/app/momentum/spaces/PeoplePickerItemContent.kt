/*
 * Draws one row of a people list, chosen by index into items, and reports a tap by passing that
 * person to onPick. A row counts as picked when any picked entry's profileId equals the person's
 * id, so it shows the picked list given at construction. The single flag switches the row between
 * an add-button style with a trailing icon and a toggle style with a checkbox and a spoken
 * selection state. Avatar drawing is left to ProfileAvatar, which is given the shared social view
 * model.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Person
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon

/** Composable `itemContent` body of the people list in [PeoplePicker]. */
internal class PeoplePickerItemContent(
    private val items: List<Person>,
    private val picked: List<GroupPick>,
    private val single: Boolean,
    private val onPick: (Person) -> Unit,
    private val social: SocialViewModel,
    private val t: MomentumTokens,
) {
    /**
     * Precondition: i must be a valid index into items, or items[i] throws; the row's content is
     * rebuilt from items and picked on each call.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                val p = items[i]
                // Scans all of picked for every row, so duplicate entries with the same profileId
                // still just give true.
                val on = picked.any { it.profileId == p.id }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        // Single-pick rows act as buttons, multi-pick rows as checkboxes.
                        .clickable(
                            onClickLabel = if (single) "Add ${p.name}" else null,
                            role = if (single) Role.Button else Role.Checkbox,
                        ) { onPick(p) }
                        .heightIn(min = 60.dp)
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                        .semantics(mergeDescendants = true) {
                            // The state is described only in multi-pick mode, because a button has
                            // no on or off state to announce; mergeDescendants makes the name,
                            // username and checkbox read as one node.
                            if (!single) {
                                stateDescription = if (on) "Selected" else "Not selected"
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProfileAvatar(
                        name = p.name,
                        photoPath = p.photoPath,
                        social = social,
                        size = 40.dp,
                    )
                    // weight(1f) gives the text column the leftover width, so a long name is cut
                    // with an ellipsis instead of pushing the trailing icon or checkbox off the
                    // row.
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(
                            p.name,
                            color = t.text,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // When username is null the second line is left out, and the row shows
                        // only the name.
                        p.username?.let {
                            Text("@$it", color = t.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (single) {
                        // The icon has a null content description because the row's click label
                        // already names the action.
                        RoleIcon(
                            "add-person",
                            null,
                            tint = t.selected,
                            size = 22.dp,
                        )
                    } else {
                        Checkbox(
                            checked = on,
                            onCheckedChange = null,
                            // The outer row carries the toggle action; the
                            // checkbox is purely a visual indicator.
                            modifier = Modifier,
                            colors = CheckboxDefaults.colors(
                                checkedColor = t.selected,
                            ),
                        )
                    }
                }
    }
}
