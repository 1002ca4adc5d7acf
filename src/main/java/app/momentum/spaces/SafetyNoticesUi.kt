/*
 * Keeps the shared SafetyNotices state current and shows it in two places: a banner counting
 * unread notices, and a bottom sheet listing them. The loader refreshes when the core is ready or
 * a poke arrives, then hands off to a periodic loop. Opening the sheet marks the unread notices
 * read on the server and reloads. The banner taps into the sheet and hides while the sheet is
 * open.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.SafetyClient
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * Loads the signed-in account's safety notices once the core is ready, again whenever a pushed
 * notice pokes [SafetyNotices], and then once a minute.
 */
@Composable
fun SafetyNoticesLoader(social: SocialViewModel, userId: String) {
    if (!social.coreReady) return
    // Keyed on user id as well, so signing in as someone else gets a new client and restarts the
    // effect.
    val client = remember(social, userId) { SafetyClient(social.core) { social.token } }
    // A change in poke cancels the running effect, including its loop, and starts over with an
    // immediate refresh.
    LaunchedEffect(client, SafetyNotices.poke) {
        // A failed refresh is swallowed, so the loop still starts.
        runCatching { SafetyNotices.refresh(client) }
        safetyNoticesRefreshLoop(client)
    }
}

/** A banner while there are unread safety notices; a tap opens the list. */
@Composable
fun SafetyNoticeBanner(modifier: Modifier = Modifier) {
    val unread = SafetyNotices.unread
    // Hidden with nothing unread, and while the list is open so the two never show together.
    if (unread <= 0 || SafetyNotices.open) return
    val tokens = Momentum.tokens
    Row(
        modifier
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(tokens.warning.copy(alpha = 0.18f))
            .clickable(onClickLabel = tr("Open safety notices")) { SafetyNotices.open = true }
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // No content description; the text beside it says the same.
        RoleIcon("shield-check", null, tint = tokens.warning, size = 20.dp)
        Text(
            if (unread == 1) tr("1 new safety notice") else tr("{0} new safety notices", unread),
            color = tokens.text,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** The list of safety notices, while open; opening it marks the unread ones read. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SafetyNoticesHost(social: SocialViewModel) {
    if (!SafetyNotices.open || !social.coreReady) return
    val tokens = Momentum.tokens
    val client = remember(social) { SafetyClient(social.core) { social.token } }
    // The host leaves composition whenever the sheet closes, so this runs once per opening. It
    // uses the notices as they stood at that moment.
    LaunchedEffect(Unit) {
        val unread = SafetyNotices.items.filter { !it.read }
        if (unread.isNotEmpty()) {
            // Each notice is marked read on its own, and a failure skips only that one. The
            // refresh then runs once, and only when something was unread.
            unread.forEach { runCatching { client.read(it.id) } }
            runCatching { SafetyNotices.refresh(client) }
        }
    }
    ModalBottomSheet(
        onDismissRequest = { SafetyNotices.open = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = tokens.bg,
    ) {
        val items = SafetyNotices.items
        LazyColumn(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = Geometry.gutter, end = Geometry.gutter, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "title") {
                Text(tr("Safety notices"), Modifier.semantics { heading() }, color = tokens.text,
                    style = MaterialTheme.typography.titleLarge)
            }
            if (items.isEmpty()) item(key = "empty") {
                Text(tr("No safety notices."), color = tokens.muted)
            }
            // Rows are keyed by notice id, so ids must be unique in the list.
            items(items.size, key = { items[it].id }) { index ->
                SafetyNoticesItemContent(items, tokens, index)
            }
        }
    }
}
