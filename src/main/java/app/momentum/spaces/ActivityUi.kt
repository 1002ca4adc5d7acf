/*
 * Builds the Activity screen from SocialViewModel state. ActivityPage filters the activity rows by
 * post kind and by the All/Mentions tab. sections() then splits them into New, Today, This week
 * and Earlier, and groups them by post and by like versus reply. ActivityRow draws each group,
 * with PostPreview and Thumb supplying the thumbnail and ago() the relative time. The New bucket
 * depends on order: the seen cursor is read into seenBefore during composition, before the
 * launched effect marks the feed seen. FollowRequestsCard shows the pending request count and
 * opens a sheet of requests with the connection rows.
 */
package app.momentum.spaces

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.*
import app.momentum.design.*
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * The Activity tab: likes and replies on your own posts, grouped by post and
 * type and bucketed by recency.
 */

@Composable
fun ActivityPage(mode: String, social: SocialViewModel, profiles: ProfileViewModel, onSettings: (() -> Unit)? = null) {
    val neon = Momentum.tokens
    val openProfile = LocalOpenProfile.current
    // This runs during composition, but the null check limits the call to when no floor exists
    // yet; the floor is read on the next line.
    if (social.activityFloor == null) social.enterActivity()
    // A floor that is still null becomes 0, and sections() then puts nothing in New because it
    // requires seenBefore > 0.
    val seenBefore = social.activityFloor ?: 0L
    LaunchedEffect(Unit) {
        // Refresh first, then mark the feed seen and reload the request and tag cards.
        social.refreshActivity().join()
        social.markActivitySeen()
        profiles.loadRequestCount(); profiles.loadTags()
    }
    // Rows that arrive while the page is open are marked seen as well.
    LaunchedEffect(social.activity) { social.markActivitySeen() }
    val activityFilter = social.activityFilter
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val activity = social.activity
    // These are the distinct kinds among posts that are still known; the kind filter row only
    // appears when there are two or more.
    val kinds = activity.orEmpty().mapNotNull { social.activityPosts[it.postId]?.kind }.distinct()
    // The tab is saved across recreation and holds either "all" or "mentions".
    var tab by rememberSaveable { mutableStateOf("all") }
    // Keep engagement whose post is still known, filtered by kind and by the All/Mentions tab.
    val filtered = activity.orEmpty().filter { item ->
        val post = social.activityPosts[item.postId] ?: return@filter false
        (activityFilter == "all" || post.kind == activityFilter)
        && (tab == "all" || item.reply)
    }
    // remember compares keys with equals, so grouping is recomputed only when the filtered rows or
    // the floor actually change, not on every recomposition.
    val grouped = remember(filtered, seenBefore) { sections(filtered, seenBefore, social) }
    // The lambda ends in Unit so its type is () -> Unit instead of returning the launched Job.
    val onRefresh = {
        // Re-fetch activity, then reload the request and tag cards.
        scope.launch {
            refreshing = true
            // finally clears the spinner even when the refresh throws or the scope is cancelled.
            try {
                // Pull-to-refresh passes true, while the retry button and the first load call
                // refreshActivity without it.
                social.refreshActivity(true).join()
                profiles.loadRequestCount()
                profiles.loadTags()
            } finally { refreshing = false }
        }
        Unit
    }
    Refreshable(refreshing = refreshing, onRefresh = onRefresh) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Geometry.gutter, 8.dp, Geometry.gutter, LocalIslandClearance.current + 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item("title") { Column(Modifier.padding(bottom = 6.dp)) {
                // The settings button only shows when the caller provides a handler.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Activity"), Modifier.weight(1f).semantics { heading() }, color = neon.text, style = MaterialTheme.typography.headlineMedium)
                    if (onSettings != null) IconButton(onClick = onSettings, Modifier.size(48.dp)) {
                        RoleIcon(role = "settings", contentDescription = tr("Notification settings"), tint = neon.text)
                    }
                }
                Text(tr("Likes and replies on your posts, across Feed, Flow and Pulse."),
                    color = neon.muted, style = MaterialTheme.typography.bodyMedium)
            } }
            item("tabs") { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                listOf("all" to "All", "mentions" to "Mentions").forEach { (id, label) ->
                    val selected = tab == id
                    // Each tab exposes Role.Tab and its selected state to accessibility, and a tap
                    // only switches the local tab value.
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                        .clickable(onClickLabel = tr(label)) { tab = id }
                        .semantics { this.selected = selected; role = Role.Tab }.padding(top = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(tr(label), color = if (selected) neon.text else neon.muted,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            style = MaterialTheme.typography.titleSmall)
                        // The underline stays in the layout as a transparent bar when the tab is
                        // unselected, so both tabs keep the same height.
                        Box(Modifier.padding(top = 8.dp).width(56.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(if (selected) neon.selected else Color.Transparent))
                    }
                }
            } }

            // Safety notices, college notices and follow requests appear only on the All tab; tag
            // requests show on both tabs.
            if (tab == "all" && SafetyNotices.items.isNotEmpty()) item(key = "safety-notices") {
                Box(Modifier.clip(RoundedCornerShape(20.dp)).clickable(onClickLabel = tr("Open safety notices")) { SafetyNotices.open = true }) {
                    SafetyNoticesItemContent(SafetyNotices.items, neon, 0)
                }
            }
            if (tab == "all" && ReleaseGates.people) item(key = "college-notices") {
                CollegeNoticesCard(social)
            }
            if (tab == "all") item(key = "requests") { FollowRequestsCard(profiles, social) }
            item(key = "tags") { TagRequestsCard(profiles, social) }

            if (kinds.size > 1) item(key = "filter") { Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // "all" always comes first, and then feed, flow and pulse in that fixed order,
                // keeping only the kinds present in activity.
                for (k in listOf("all") + listOf("feed", "flow", "pulse").filter { kinds.contains(it) }) {
                    val selected = activityFilter == k
                    // Only the chip whose kind equals the current mode gets a leading icon.
                    val leadingIcon: (@Composable () -> Unit)? = if (k == mode) ({ RoleIcon(k, null, tint = neon.selected, size = 16.dp) }) else null
                    FilterChip(
                        selected = selected, onClick = { social.activityFilter = k },
                        label = { Text(tr(when (k) { "all" -> "All"; "feed" -> "Feed"; "flow" -> "Flow"; else -> "Pulse" })) },
                        modifier = Modifier.heightIn(min = 40.dp),
                        leadingIcon = leadingIcon,
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = neon.selected.copy(alpha = 0.16f), selectedLabelColor = neon.selected,
                        ),
                    )
                }
            } }

            when {
                // Cases are checked in order: loading when nothing is loaded and there is no
                // error, the error when nothing is loaded, "All caught up" when loaded rows all
                // fall outside the filters, and otherwise the sections.
                activity == null && social.activityError == null -> item(key = "loading") { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = neon.selected) } }
                activity == null -> item(key = "error") { Column(Modifier.fillMaxWidth().padding(vertical = 32.dp).semantics { liveRegion = LiveRegionMode.Polite }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(social.activityError ?: "", color = neon.muted, style = MaterialTheme.typography.bodyLarge)
                    // Retrying only re-requests activity; it does not reload the request or tag
                    // cards the way pull-to-refresh does.
                    TextButton(onClick = { social.refreshActivity() }) { Text(tr("Try again"), color = neon.selected) }
                } }
                filtered.isEmpty() -> item(key = "empty") { Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A tinted disc with an icon above the headline.
                    Box(Modifier.size(72.dp).clip(CircleShape).background(neon.selected.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                        RoleIcon("activity", null, tint = neon.selected, size = 32.dp)
                    }
                    Text(tr("All caught up"), color = neon.text, style = MaterialTheme.typography.titleMedium)
                    Text(tr(if (tab == "mentions") "When people reply to your posts, you'll see it here." else "When people like or reply to your posts, you'll see it here."), color = neon.muted, style = MaterialTheme.typography.bodyMedium)
                } }
                else -> for ((section, groups) in grouped) {
                    // Only the New heading uses the selected colour; every other section heading
                    // is cyan.
                    item(key = "h:$section") { Text(tr(section), Modifier.padding(top = 10.dp, bottom = 2.dp).semantics { heading() }, color = if (section == "New") neon.selected else neon.cyan, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge) }
                    // The same post can appear in several sections and as both a like and a reply
                    // group, so the key joins all three to stay unique.
                    items(groups, key = { "$section:${it.post.id}:${it.reply}" }) { g ->
                        // Engagement opens the post it belongs to; replies open the comments.
                        val open = { social.openActivityPost(g.post, g.reply) { id -> profiles.viewing = id to 0 } }
                        ActivityRow(g, fresh = section == "New", social = social,
                            onPerson = { openProfile(it) }, onOpen = open)
                    }
                }
            }
        }
    }
}

/** Buckets rows by the previous seen cursor ("New"), then by day, and groups repeats
 *  by post and type within each bucket. */
private fun sections(
    activity: List<ActivityItem>,
    seenBefore: Long,
    social: SocialViewModel,
): List<Pair<String, List<ActivityGroup>>> {
    // today is taken once per call, so every row is compared against the same date.
    val z = ZoneId.systemDefault(); val today = LocalDate.now(z)
    val buckets = activity.groupBy { when {
        // Only rows strictly newer than a nonzero floor count as New. With floor 1000, a row at
        // 1500 is New, while a row at exactly 1000 falls through to the date checks.
        it.at > seenBefore && seenBefore > 0 -> "New"
        Instant.ofEpochMilli(it.at).atZone(z).toLocalDate() == today -> "Today"
        // Today has already been caught above, so if today is day 10, rows dated days 4 to 9 land
        // here and day 3 goes to Earlier; dates after today also pass this check.
        Instant.ofEpochMilli(it.at).atZone(z).toLocalDate().isAfter(today.minusDays(7)) -> "This week"
        else -> "Earlier"
    } }
    // Sections keep a fixed display order; groups inside each are newest first.
    val order = listOf("New", "Today", "This week", "Earlier")
    // Likes and replies on the same post form separate groups. Within a group, rows are sorted
    // newest first and then deduplicated by actorId, so each person appears once with their latest
    // row. A group is dropped if its post is unknown.
    fun group(rows: List<ActivityItem>): List<ActivityGroup> = rows.groupBy { it.postId to it.reply }
        .mapNotNull { (_, acts) -> social.activityPosts[acts.first().postId]?.let { ActivityGroup(it, acts.first().reply, acts.sortedByDescending { a -> a.at }.distinctBy { it.actorId }) } }
        .sortedByDescending { it.at }
    // Every bucket name is in order, so indexOf never returns -1, and absent sections simply do
    // not appear.
    return buckets.mapValues { group(it.value) }.toList().sortedBy { order.indexOf(it.first) }
}

@Composable
internal fun ActivityRow(g: ActivityGroup, fresh: Boolean, social: SocialViewModel, onPerson: (String) -> Unit, onOpen: () -> Unit) {
    val neon = Momentum.tokens
    // first() assumes the group has at least one person; n is the number of people in the group.
    val first = g.people.first(); val n = g.people.size
    // Examples: one person gives "Ana"; two gives "Ana and Ben"; four gives "Ana and 3 others".
    val who = when {
        n == 1 -> first.name
        n == 2 -> "${first.name} and ${g.people[1].name}"
        else -> "${first.name} and ${g.people.size - 1} others"
    }
    val verb = if (g.reply) "replied to your" else "liked your"
    // The post kind becomes display wording, and any kind other than flow or pulse reads as
    // "post".
    val kind = when (g.post.kind) { "flow" -> "reel"; "pulse" -> "Pulse post"; else -> "post" }
    val line = "$who $verb $kind"
    Row(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(if (fresh) neon.selected.copy(alpha = 0.08f) else neon.surface)
            .clickable(onClickLabel = if (g.reply) "Open the replies" else "Open your $kind", role = Role.Button, onClick = onOpen)
            .heightIn(min = 72.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .semantics {
                // The spoken description joins the line, the relative time and up to 60 characters
                // of caption, which is added only when the caption isn't blank.
                contentDescription = "$line, ${ago(first.at)}${if (g.post.caption.isNotBlank()) ": ${g.post.caption.take(60)}" else ""}"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Stacked avatars, at most three.
            val shown = g.people.take(3); val stacked = shown.size > 1
            // With three avatars the box is 54dp wide and 30 + 24 = 54dp tall, with two it is 42dp
            // tall, and a single avatar gets a plain 44dp square.
            Box(Modifier.width(if (stacked) 54.dp else 44.dp).height(if (stacked) 30.dp + 12.dp * (shown.size - 1) else 44.dp), contentAlignment = Alignment.TopStart) {
                // Avatars are drawn from the last index to the first, so the first person is drawn
                // last and sits on top; each one is shifted 12dp further down and to the right.
                shown.indices.reversed().forEach { i ->
                    val p = shown[i]; val sz = if (stacked) 30.dp else 44.dp
                    ProfileAvatar(p.name, LocalKnownPhoto.current(p.actorId), social, sz,
                        Modifier.offset(x = (12 * i).dp, y = (12 * i).dp).border(2.dp, if (fresh) neon.bg else neon.surface, CircleShape).clickable(onClickLabel = "Open ${p.name}'s profile") { onPerson(p.actorId) })
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(line, color = neon.text, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A reply shows the cyan comment icon; a like shows the tilted like icon,
                    // selected and in the selected colour.
                    RoleIcon(if (g.reply) "comment-momentum" else "like-tilted-right", null, selected = !g.reply, tint = if (g.reply) neon.cyan else neon.selected, size = 14.dp)
                    Text(ago(first.at), color = neon.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        PostPreview(g.post, social)
    }
}

/** Thumbnail of the post an activity row points at: the first photo, else the first
 *  frame of a video, else the caption (or "Pulse") for text-only posts. */
@Composable private fun PostPreview(post: Post, social: SocialViewModel) {
    val neon = Momentum.tokens
    // A photo wins over a video even when the video comes first in media.
    val photo = post.media.firstOrNull { !it.isVideo }
    val video = post.media.firstOrNull { it.isVideo }
    Box(
        Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (video != null) Color(0xFF101418) else neon.raised),
        contentAlignment = Alignment.Center,
    ) {
        when {
            photo != null -> Thumb(photo.url, photo.id, social)
            video != null -> {
                // First frame, decoded at no less than 160px and cached per video.
                val px = with(LocalDensity.current) { 52.dp.roundToPx() }
                // The state is reset per video id and seeded from the image cache under a "frame:"
                // key, so a cached frame shows without a fetch.
                var frame by remember(video.id) { mutableStateOf(social.cachedImage("frame:${video.id}")) }
                // The fetch only runs on a cache miss; if it returns null, the flow icon stays in
                // place.
                LaunchedEffect(video.id) { if (frame == null) frame = social.videoFrame(video, maxOf(px, 160)) }
                val fr = frame
                if (fr != null)
                    Image(fr, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else
                    RoleIcon("flow", null, tint = Color.White, size = 22.dp)
            }
            else -> Text(post.caption.ifBlank { tr("Pulse") }, color = neon.muted, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(4.dp))
        }
    }
}

internal fun ago(at: Long): String {
    // Elapsed time is in whole seconds with integer division, so a future timestamp gives a
    // negative value and reads "just now".
    val s = (System.currentTimeMillis() - at) / 1000
    return when {
        // Examples: 59s gives "just now", 3599s gives "59m", 7200s gives "2h", and 6 days gives
        // "6d".
        s < 60 -> "just now"
        s < 3600 -> "${s / 60}m"
        s < 86_400 -> "${s / 3600}h"
        s < 86_400 * 7 -> "${s / 86_400}d"
        else -> Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()
            .let { d ->
                val month = d.month.name.lowercase().replaceFirstChar { it.uppercase() }.take(3)
                "${d.dayOfMonth} $month"
            }
    }
}

/** A post photo cropped into its box, loaded at no less than 160px and cached by id. */
@Composable private fun Thumb(path: String, id: String, social: SocialViewModel) {
    val px = with(LocalDensity.current) { 52.dp.roundToPx() }
    // The bitmap is seeded from the cache by id and reset when the id changes.
    var bmp by remember(id) { mutableStateOf(social.cachedImage(id)) }
    // getOrNull turns a failed load into null, so nothing is drawn and the box background shows
    // through.
    LaunchedEffect(id) { if (bmp == null) bmp = social.image(path, id, maxOf(px, 160)).getOrNull() }
    bmp?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}

/**
 * Pending follow requests on a private account; hidden when there are none. A tap opens the
 * requests, each with Accept and Decline.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowRequestsCard(profiles: ProfileViewModel, social: SocialViewModel) {
    val tokens = Momentum.tokens
    val openProfile = LocalOpenProfile.current
    var showSheet by remember { mutableStateOf(false) }
    // The sheet is composed before the zero-count return, so an open sheet stays up even after the
    // count drops to zero.
    if (showSheet) {
        // This runs each time the sheet opens, reloading the "requests" connections for "me".
        LaunchedEffect(Unit) { profiles.loadConnections("me", "requests") }
        ModalBottomSheet(onDismissRequest = { showSheet = false }, containerColor = tokens.bg) {
            val items = profiles.connections.items
            LazyColumn(
                Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = Geometry.gutter, end = Geometry.gutter, bottom = 32.dp),
            ) {
                item("title") { Text(tr("Follow requests"), Modifier.semantics { heading() }, color = tokens.text, style = MaterialTheme.typography.titleLarge) }
                when {
                    // The spinner only shows while loading with no items yet; an error replaces
                    // the empty message, but any loaded rows below still render.
                    profiles.connections.loading && items.isEmpty() -> item("loading") { CircularProgressIndicator(color = tokens.selected) }
                    profiles.connections.error != null -> item("error") { Text(profiles.connections.error ?: "", color = tokens.error) }
                    items.isEmpty() -> item("empty") { Text(tr("No requests right now."), color = tokens.muted) }
                }
                // Rows are keyed by connection id, so accepting or declining one doesn't remount
                // the others.
                items(items.size, key = { items[it].id }) { i ->
                    ConnectionsSheetItem(i, items, { showSheet = false }, openProfile, social, "requests", tokens, profiles)
                }
            }
        }
    }
    val count = profiles.requestCount
    // The card itself is hidden when the count is zero, while the sheet above can still be
    // showing.
    if (count == 0) return
    Surface(
        onClick = { showSheet = true },
        shape = MaterialTheme.shapes.medium,
        color = tokens.selected.copy(alpha = 0.12f),
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Follow requests"), Modifier.weight(1f), color = tokens.text)
            Text(count.toString(), color = tokens.selected)
        }
    }
}
