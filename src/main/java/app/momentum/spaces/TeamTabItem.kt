/*
 * Renders one row of a lazy team list: for the person at a given index it shows an initial disc,
 * the name, an optional handle and an invite button. The class captures the person list, design
 * tokens, view model, company and a shared text state once, and invoke is then called with each
 * index to draw. Pressing the button runs an InviteAction built from these captured values, and
 * the button is disabled while the view model reports busy.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.momentum.account.Company
import app.momentum.account.Person
import app.momentum.design.MomentumTokens

internal class TeamTabItem(
    private val items: List<Person>,
    private val t: MomentumTokens,
    private val ws: WorkspaceViewModel,
    private val company: Company,
    private val q: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val p = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(t.surface)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            InitialDisc(null, p.name, 36.dp)
            Column(
                Modifier
                    .padding(start = 10.dp)
                    .weight(1f)
            ) {
                Text(
                    p.name,
                    color = t.text,
                    style = MaterialTheme.typography.bodyLarge
                )
                // A person with a null username gets no second text line.
                p.username?.let {
                    Text(
                        "@$it",
                        color = t.muted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The action is cached per view model, company and person, so recomposition reuses it
            // instead of building a new one.
            val onClick = remember(ws, company, p) { InviteAction(ws, company, p, q) }
            // The 44dp minimum height keeps a usable tap target, and ws.busy blocks repeated
            // presses while work is running.
            OutlinedButton(
                onClick,
                Modifier.heightIn(min = 44.dp),
                enabled = !ws.busy
            ) {
                // InviteLabel(t) yields a callable that is invoked with the button's content
                // RowScope to draw the label.
                InviteLabel(t)(this)
            }
        }
    }
}
