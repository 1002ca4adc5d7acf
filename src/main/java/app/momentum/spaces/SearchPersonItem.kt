/*
 * Draws one person result in a lazy search list, picking the person at index i from items. A tap
 * hands ctx, close and the query text to searchScreenDone, along with a lambda that opens that
 * person's profile through profiles.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.momentum.account.Person
import app.momentum.design.MomentumTokens

class SearchPersonItem(val items: List<Person>, val t: MomentumTokens, val q: MutableState<String>, val ctx: Context, val close: () -> Unit, val profiles: ProfileViewModel, val social: SocialViewModel) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the list lookup throws.
        val p = items[i]
        // Modifier order matters here. Clip comes before background and clickable, so both the
        // fill and the touch feedback keep the 14dp corners. Padding comes last, so the padded
        // edges are tappable too. q.value is read when the row is tapped, not when it is drawn.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(t.surface)
                .clickable { searchScreenDone(ctx, close, q.value) { profiles.open(p.id) } }
                .heightIn(min = 60.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProfileAvatar(p.name, p.photoPath, social, 40.dp)
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(
                    p.name, color = t.text, style = MaterialTheme.typography.titleSmall
                )
                // Only the parts that are present get joined: username kai with following set
                // gives "@kai · Following", and neither gives an empty line.
                val sub = listOfNotNull(
                    p.username?.let { "@$it" },
                    if (p.following) "Following" else null
                ).joinToString(" · ")
                Text(
                    sub, color = t.muted, style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
