/*
 * Draws one team-member row per list index as a lazy-list item, reading the member from `items`
 * and the display name from `names`. `Item` is an extension on `LazyItemScope`, so it can only be
 * called from inside a lazy list's item content.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.momentum.account.CompanyMember
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * `itemContent`. One row per team member: initials, the display name from
 * the `names` map keyed by profileId (a loading placeholder until it is
 * known), and the capitalised role, or an "Invited" tag for members who
 * have not accepted yet.
 */
class TeamTabItemContent(val items: List<CompanyMember>, val tokens: MomentumTokens, val names: Map<String, String>) {

    @Composable
    fun LazyItemScope.Item(index: Int) {
        // `index` must be a valid position in `items`, or this throws.
        val member = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(tokens.surface).padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to "?" while the name is not yet in `names`.
            InitialDisc(null, names[member.profileId] ?: "?", 36.dp)
            // `weight(1f)` gives the name all leftover width, which pushes the role label to the
            // row's end.
            Text(
                text = names[member.profileId] ?: tr("Loading…"),
                modifier = Modifier.padding(start = 10.dp).weight(1f),
                color = tokens.text,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Only an exact "invited" status shows the tag. Otherwise "admin" becomes "Admin", and
            // an empty role stays empty.
            val roleLabel = if (member.status == "invited") tr("Invited")
                            else member.role.replaceFirstChar { it.uppercase() }
            // Repeats the status check so the tag's colour always matches its text.
            Text(
                text = roleLabel,
                color = if (member.status == "invited") tokens.warning else tokens.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
