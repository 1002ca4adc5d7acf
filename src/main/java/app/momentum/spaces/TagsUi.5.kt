package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr

@Composable
fun TagRequestsCard(tokens: MomentumTokens, count: Int) {
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("@", color = tokens.selected, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // Takes all leftover width, pushing the chevron to the end.
        Column(Modifier.weight(1f)) {
            Text(tr("Tags and mentions"), color = tokens.text, style = MaterialTheme.typography.titleMedium)
            // Only a count of exactly 1 gets the singular form; 0 reads "0 posts are waiting".
            Text(
                if (count == 1) "1 post is waiting for you to approve" else "$count posts are waiting for you to approve",
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        RoleIcon("chevron-right", color = tokens.muted, size = 20.dp)
    }
}

/** Modal bottom sheet with the tags list; the tags are loaded when the sheet opens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagsSheet(profiles: ProfileViewModel, social: SocialViewModel, dismiss: () -> Unit) {
    val tokens = Momentum.tokens
    // Read here because the LazyColumn content lambda is not composable and cannot read a
    // composition local itself.
    val openProfile = LocalOpenProfile.current
    // Unit as the key runs the load once each time the sheet enters composition, not on every
    // recomposition; reopening the sheet loads the tags again.
    LaunchedEffect(Unit) { profiles.loadTags() }
    // Opens fully expanded, with no half-height stop.
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = tokens.bg) {
        // Keeps the sheet at least 320dp tall, even while the list is still empty.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(min = 320.dp),
            contentPadding = PaddingValues(start = Geometry.gutter, end = Geometry.gutter, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { TagsListContent(profiles, tokens, social, openProfile, this) }
    }
}
