/*
 * Shows the replies under the open post, with a box for writing and sending a new reply. The
 * draft, the client id and the sending flag are remembered per post id, so opening another post
 * starts them fresh. Replies whose content matches a hidden word are taken out of the list and
 * counted in a row at the bottom until "Show" is tapped. Sending goes through social.sendReply;
 * only its success callback clears the draft and draws a new client id.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.SocialClient
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * The replies of the open post ([SocialViewModel.thread]): the post, its replies on the thread
 * rail (those with a hidden word folded), and a box that answers the post, or the reply staged
 * with "Reply".
 */
@Composable
fun PulseThread(social: SocialViewModel) {
    val post = social.thread ?: return
    val tokens = Momentum.tokens
    // All three are keyed on post.id, so switching posts drops any unsent text and clears a stuck
    // sending flag.
    var text by remember(post.id) { mutableStateOf("") }
    // The id is replaced only after a successful send, so a retry after a failure goes out with
    // the same id.
    var clientId by remember(post.id) { mutableStateOf(SocialClient.newClientId()) }
    var sending by remember(post.id) { mutableStateOf(false) }
    // Back leaves the thread the same way as the top bar's back button.
    BackHandler { social.closeReplies() }
    // Replies holding one of your hidden words fold on this phone until shown.
    var showHidden by remember(post.id) { mutableStateOf(false) }
    // Once shown, nothing is folded for this post. Otherwise each reply is tested through
    // HiddenWords.hides on its content.
    val folded = if (showHidden) emptyList() else social.replies.filter { HiddenWords.hides(it.content) }
    // Subtracting the set removes every folded reply, so the list shows only what is left. For
    // example, 5 replies with 2 folded leave 3 rows.
    val replies = social.replies - folded.toSet()
    // Rebuilt only when the visible replies or the theme tokens change, not on every
    // recomposition.
    val content = remember(replies, tokens) { PulseThreadItemContent(replies, replies, tokens, social) }
    Column(Modifier.fillMaxSize().background(tokens.bg).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { social.closeReplies() }, modifier = Modifier.size(48.dp)) { RoleIcon("back", tr("Back"), tint = tokens.text) }
            Text(tr("Replies"), color = tokens.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        // Weight 1 lets the list take the height left over between the top bar and the reply box.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The post itself is always the first item, above any replies.
            item("post") { Box(Modifier.padding(horizontal = Geometry.gutter)) { PostCard(post, social, compact = true) } }
            // The spinner shows only while loading with nothing to show yet, so a refresh keeps
            // the current replies on screen. If every reply is folded, the empty text still shows
            // above the folded row.
            if (social.repliesLoading && replies.isEmpty()) {
                item("loading") { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = tokens.selected) } }
            } else if (replies.isEmpty()) {
                item("empty") { Text(tr("No replies yet."), Modifier.padding(horizontal = Geometry.gutter), color = tokens.muted) }
            }
            // Each row is keyed by reply id, so the ids must be unique within the thread.
            items(replies.size, key = { replies[it].id }) { i -> content(this, i) }
            // Placed after all visible replies. Its count drives the singular or plural text, for
            // example "3 replies hidden by your words".
            if (folded.isNotEmpty()) item("folded") {
                Row(Modifier.padding(horizontal = Geometry.gutter), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (folded.size == 1) tr("1 reply hidden by your words") else tr("{0} replies hidden by your words", folded.size),
                        Modifier.weight(1f), color = tokens.muted,
                    )
                    // Sets the flag so that, on the next composition, nothing is folded.
                    TextButton(onClick = { showHidden = true }) { Text(tr("Show")) }
                }
            }
        }
        // A failed send shows its message just above the reply box.
        social.replyError?.let { Text(it, Modifier.padding(horizontal = Geometry.gutter), color = tokens.error) }
        // While a reply is staged, its author is named here. Cancel clears the target so that the
        // box answers the post again.
        social.replyTarget?.let { r ->
            Row(Modifier.padding(horizontal = Geometry.gutter), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Replying to {0}", r.name), Modifier.weight(1f), color = tokens.muted)
                TextButton(onClick = { social.replyTarget = null }) { Text(tr("Cancel")) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(Geometry.gutter, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Grows up to five lines, then scrolls inside the field.
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text(tr("Add a reply")) }, maxLines = 5)
            // Disabled for blank text and while a send is in flight, so one tap sends at most
            // once. On failure the text stays for another try.
            TextButton(
                enabled = text.isNotBlank() && !sending,
                onClick = {
                    sending = true
                    social.sendReply(text, clientId) { ok ->
                        sending = false
                        if (ok) { text = ""; clientId = SocialClient.newClientId() }
                    }
                },
            ) { Text(tr("Send")) }
        }
    }
}
