/*
 * Implements a full-screen search over spaces, people, posts, videos, chats and workspace tasks,
 * with a recent-search list kept in the "momentum.search" shared preferences as one newline-joined
 * string under "recent". SearchScreen holds the query, the chip mode, the latest Found and a
 * searching flag. A LaunchedEffect keyed on the query and the workspace task count debounces
 * typing and calls searchAll, which gathers every section into a single Found. The LazyColumn
 * shows recents while the query is blank; otherwise it shows shortcut entries and result sections
 * gated by show(). Result rows route taps through go or searchScreenDone, which save the trimmed
 * query, close the screen and only then run the row's action.
 */
package app.momentum.spaces

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import app.momentum.account.Conversation
import app.momentum.account.Person
import app.momentum.account.Post
import app.momentum.account.ShareLink
import app.momentum.account.WatchVideo
import app.momentum.design.MomentumTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * A missing key falls back to "", which splits into one blank entry that the filter drops, so an
 * empty history yields an empty list; the !! only narrows the platform type.
 */
fun recent(ctx: Context): List<String> =
    ctx.getSharedPreferences("momentum.search", Context.MODE_PRIVATE).getString("recent", "")!!
        .split('\n').filter { it.isNotBlank() }

/**
 * After this, recent returns an empty list, but SearchScreen's recents state keeps its copy until
 * it re-reads.
 */
fun clearRecent(ctx: Context) {
    ctx.getSharedPreferences("momentum.search", Context.MODE_PRIVATE).edit().remove("recent").apply()
}

// Newest first, case-insensitive duplicates dropped, at most eight entries.
private fun saveRecent(ctx: Context, q: String) {
    // The new query goes first and any case-insensitive match is removed from the rest, so recents
    // ["Ride", "upi"] plus "UPI" become ["UPI", "Ride"]; with eight stored, take(8) drops the
    // oldest one.
    val list = (listOf(q) + recent(ctx).filterNot { it.equals(q, ignoreCase = true) }).take(8)
    ctx.getSharedPreferences("momentum.search", Context.MODE_PRIVATE).edit()
        .putString("recent", list.joinToString("\n")).apply()
}

/**
 * Shows the search UI and routes each picked result to the view model or mode that owns it,
 * calling close before the action runs.
 */
@Composable
fun SearchScreen(
    social: SocialViewModel,
    watch: WatchViewModel,
    inbox: InboxViewModel,
    profiles: ProfileViewModel,
    openMode: (String) -> Unit,
    close: () -> Unit,
) {
    val t = Momentum.tokens
    val ctx = LocalContext.current
    val ws = LocalWorkspace.current
    // Query and chip survive recreation via rememberSaveable; found and searching do not, but the
    // search effect reruns on the restored query and rebuilds them.
    var query by rememberSaveable { mutableStateOf("") }
    // Result filter chip: all, people, posts, videos, chats or work.
    var mode by rememberSaveable { mutableStateOf("all") }
    var found by remember { mutableStateOf(Found()) }
    var searching by remember { mutableStateOf(false) }
    // Read once when first composed, then refreshed only by the keyboard search action; row taps
    // close the screen, so they need no refresh.
    var recents by remember { mutableStateOf(recent(ctx)) }
    val toolsVm: ToolsViewModel = viewModel()
    val libraryVm: LibraryViewModel = viewModel()
    val focus = remember { FocusRequester() }
    // Same steps as searchScreenDone using the live query: a blank query saves nothing, and the
    // action always runs after close.
    val go: (() -> Unit) -> Unit = { act -> if (query.isNotBlank()) saveRecent(ctx, query.trim()); close(); act() }

    BackHandler(onBack = close)
    // Focuses the field once on entry so typing can start at once.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Keyed on the workspace so that a workspace with no boards is loaded, and only after join has
    // waited for that load is refreshAll called; a null workspace does nothing.
    LaunchedEffect(ws) {
        ws?.run { if (boards.isEmpty()) { load().join(); refreshAll() } }
    }

    // Debounced search; shorter queries only match modes by title.
    LaunchedEffect(query, ws?.boards?.values?.sumOf { it.size }) {
        val q = query.trim()
        // An empty query clears results; a one-character query only lists spaces whose title
        // starts with it, such as "r" matching a title beginning with "R".
        if (q.length < 2) {
            found = Found(modes = if (q.isEmpty()) emptyList() else getSpaceModes()
                .filter { it.title.startsWith(q, ignoreCase = true) })
            searching = false
            return@LaunchedEffect
        }
        // Typing again within 350 ms cancels this block before searching starts.
        delay(350)
        searching = true
        // One leading "#" and then one leading "@" are removed for the people, video, space, chat
        // and task matches ("#travel" becomes "travel"), while posts get the trimmed query
        // unchanged; coroutineScope lets the async children be cancelled with this effect.
        found = coroutineScope { searchAll(inbox, ws, social, q.removePrefix("#").removePrefix("@"), q, watch) }
        searching = false
    }

    // The current chip, applied to the sectioned results below.
    fun show(kind: String): Boolean = mode == "all" || mode == kind

    Column(
        Modifier.fillMaxSize().background(t.bg).windowInsetsPadding(WindowInsets.statusBars).windowInsetsPadding(WindowInsets.navigationBars).imePadding(),
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(close, Modifier.size(Geometry.touch)) {
                RoleIcon("back", "Close search", tint = t.text)
            }
            // Edits are capped at 100 characters, which also bounds what saveRecent stores.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it.take(100) },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                placeholder = { SearchPlaceholder() },
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton({ query = "" }) { RoleIcon("close", "Clear", tint = t.muted, size = 20.dp) }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { if (query.isNotBlank()) { saveRecent(ctx, query.trim()); recents = recent(ctx) } }),
                modifier = Modifier.weight(1f).focusRequester(focus),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = t.selected,
                    unfocusedBorderColor = t.border.copy(alpha = 0.5f),
                ),
            )
        }
        // The filter chips appear once a search is live.
        if (query.trim().length >= 2) LazyRow(
            contentPadding = PaddingValues(horizontal = Geometry.gutter, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips are keyed by id; the selected chip swaps background and text colours.
            items(listOf("all" to "All", "people" to "People", "posts" to "Posts",
                "videos" to "Videos", "chats" to "Chats", "work" to "Work"),
                key = { it.first }) { (id, label) ->
                val on = mode == id
                Box(
                    Modifier.clip(CircleShape)
                        .background(if (on) t.selected else t.surface)
                        .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { mode = id }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) { Text(tr(label), color = if (on) t.bg else t.text) }
            }
        }
        LazyColumn(
            contentPadding = PaddingValues(start = Geometry.gutter, end = Geometry.gutter, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // With a blank query only the history or the hint is shown, and the early return skips
            // every result section.
            if (query.isBlank()) {
                if (recents.isNotEmpty()) item { Section("Recent") }
                // Tapping a recent fills the query, which triggers the search effect rather than
                // opening anything directly.
                items(recents, key = { "r:" + it }) { r -> RecentRow(r) { query = r } }
                if (recents.isEmpty()) item {
                    Text(tr("Search people, posts, #hashtags, videos, your chats and Workspace tasks, or a mode like Ride or UPI."), color = t.muted, modifier = Modifier.padding(vertical = 16.dp))
                }
                return@LazyColumn
            }

            // Tools entry.
            if (mode == "all" && ReleaseGates.tools && ToolsSearch.matches(query)) {
                // Shown under the "all" chip only, when the tools gate is on and ToolsSearch
                // matches the raw query.
                item("tools") { Line("widgets", tr("Tools"), tr("Documents, spreadsheets and PDF \u00b7 on this phone"), { go { toolsVm.open() } }) }
            }

            // Library entry.
            if (mode == "all" && LibraryWeb.available && LibrarySearch.matches(query)) {
                // Same gating as Tools, but it depends on LibraryWeb.available and LibrarySearch.
                item("library") { Line("my_uni", tr("Library"), tr("Open textbooks for every student \u00b7 shelves by subject"), { go { libraryVm.open() } }) }
            }

            // Student tools matching the query.
            if (mode == "all" && ReleaseGates.tools) items(StudentTools.search(query), key = { "st:" + it.route }) { tool ->
                Line("widgets", tool.title, tr(tool.subtitle), { go { toolsVm.openWeb(tool.route) } })
            }
            if (found.modes.isNotEmpty() && mode == "all") {
                item { Section("Spaces") }
                // Keys carry an "m:" prefix so they cannot collide with other sections' keys,
                // which use different prefixes.
                items(found.modes.size, key = { "m:" + found.modes[it].id }) { i ->
                    val f = found.modes[i]
                    val sub = buildString {
                        if (f.subtitle.isNotBlank()) append(tr(f.subtitle))
                        // Spaces outside BuiltModes get "Use the browser", joined by a middle dot
                        // only when there is already a subtitle; an empty result becomes null, so
                        // Line draws no subtitle.
                        if (f.id !in BuiltModes) { if (isNotEmpty()) append(" \u00b7 "); append(tr("Use the browser")) }
                    }.ifBlank { null }
                    Line(f.id, tr(f.title), sub, { go { openMode(f.id) } })
                }
            }

            // Hashtag shortcut.
            val tag = query.trim().removePrefix("#")
            // After one leading "#" is removed, the rest must be 1 to 50 letters, marks, digits or
            // underscores with at least one letter, so "#travel_2" passes but "#123" or "two
            // words" does not.
            if (query.trim().length >= 2 && show("posts") && tag.matches(Regex("[\\p{L}\\p{M}\\p{N}_]{1,50}")) && tag.any { it.isLetter() }) {
                item {
                    Line("#", "#" + tag, "Posts with this hashtag", { go { profiles.openHashtag(tag) } })
                }
            }

            // The spinner appears only while nothing is shown yet; during a later search the
            // earlier results stay visible until found is replaced.
            if (searching && found.empty) item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = t.selected, strokeWidth = 2.dp)
                }
            }

            // Each section below is gated by its chip and shown only when it has entries.
            if (show("people") && found.people.isNotEmpty()) {
                item { Section("People") }
                items(found.people.size, key = { "p:" + found.people[it].id }) { i ->
                    val p = found.people[i]
                    PersonRow(p, t, query, ctx, close, profiles, social)
                }
            }

            if (show("posts") && found.posts.isNotEmpty()) {
                item { Section("Posts") }
                items(found.posts.size, key = { "o:" + found.posts[it].id }) { i ->
                    PostRow(found.posts[i], query, ctx, close, social, profiles)
                }
            }

            if (show("videos") && found.videos.isNotEmpty()) {
                item { Section("Videos") }
                items(found.videos.size, key = { "v:" + found.videos[it].id }) { i ->
                    VideoRow(found.videos[i], query, ctx, close, openMode, watch)
                }
            }

            if (show("chats") && found.chats.isNotEmpty()) {
                item { Section("Chats") }
                items(found.chats.size, key = { "c:" + found.chats[it].route }) { i ->
                    ChatRow(found.chats[i], query, ctx, close, inbox)
                }
            }

            if (show("work") && found.tasks.isNotEmpty()) {
                item { Section("Work") }
                items(found.tasks.size, key = { "w:" + found.tasks[it].record.id }) { i ->
                    TaskRow(found.tasks[i], query, ctx, close, openMode, ws)
                }
            }

            // The empty message waits until the search has finished, so it never shows during the
            // debounce or the fetch.
            if (!searching && found.empty && query.trim().length >= 2) item {
                Text(tr("Nothing found for \u201c{0}\u201d.", query.trim()), color = t.muted, modifier = Modifier.padding(vertical = 16.dp))
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    val t = Momentum.tokens
    // Marked as a heading so accessibility services can jump between sections.
    Text(tr(title), color = t.cyan, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 10.dp, bottom = 2.dp).semantics { heading() })
}

/**
 * Shared tappable result row, at least 52dp tall; the icon name "#" draws a bold literal hash
 * instead of a RoleIcon, and a null subtitle drops the second line.
 */
@Composable
internal fun Line(icon: String, title: String, subtitle: String?, open: () -> Unit) {
    val t = Momentum.tokens
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(t.surface)
            .clickable(onClick = open)
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            if (icon == "#") Text("#", fontWeight = FontWeight.Bold, color = t.selected, style = MaterialTheme.typography.titleMedium)
            else RoleIcon(icon, null, tint = t.selected, size = 22.dp)
        }
        Column(Modifier.padding(start = 8.dp).weight(1f)) {
            Text(title, color = t.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) Text(subtitle, color = t.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Saves the query as a recent search, closes the search screen, then runs [act]. */
internal fun searchScreenDone(ctx: Context, close: () -> Unit, q: String, act: () -> Unit) {
    // Takes the query as a parameter so row composables outside SearchScreen's scope can share
    // go's behaviour.
    if (q.isNotBlank()) saveRecent(ctx, q.trim())
    close()
    act()
}

/** Runs the people, post and video searches side by side and matches modes, chats and tasks here. */
private suspend fun CoroutineScope.searchAll(
    inbox: InboxViewModel,
    ws: WorkspaceViewModel?,
    social: SocialViewModel,
    word: String,
    q: String,
    watch: WatchViewModel,
): Found {
    // All three async calls start before the local matches run, and each is awaited only when the
    // Found is built; searchPosts also receives this scope.
    val people = async { searchPeople(social, word) }
    val posts = async { searchPosts(this@searchAll, social, q) }
    val videos = async { searchVideos(watch, word) }
    // Unlike the one-character path, spaces here match anywhere in the title or subtitle and are
    // not capped, while chats and tasks stop at six each.
    val modes = getSpaceModes().filter { it.title.contains(word, ignoreCase = true) || it.subtitle.contains(word, ignoreCase = true) }
    val chats = inbox.conversations.filter { it.title.contains(word, ignoreCase = true) }.take(6)
    val tasks = ws?.allTasks().orEmpty().filter { it.record.title.contains(word, ignoreCase = true) }.take(6)
    // Arguments are positional, so their order must match Found's constructor.
    return Found(modes, people.await(), posts.await(), videos.await(), chats, tasks)
}

@Composable
private fun SearchPlaceholder() {
    Text(tr("Search"), color = Momentum.tokens.muted)
}

@Composable
private fun RecentRow(r: String, pick: () -> Unit) {
    Line("history", r, null, pick)
}

@Composable
private fun PersonRow(p: Person, t: MomentumTokens, q: String, ctx: Context, close: () -> Unit, profiles: ProfileViewModel, social: SocialViewModel) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(t.surface)
            .clickable { searchScreenDone(ctx, close, q) { profiles.open(p.id) } }
            .heightIn(min = 60.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp avatar built from the name and photo path through the social view model.
        ProfileAvatar(p.name, p.photoPath, social, 40.dp)
        Column(Modifier.padding(start = 12.dp)) {
            Text(p.name, color = t.text, style = MaterialTheme.typography.titleSmall)
            // Gives "@name · Following" style text; with no username and not followed it is empty,
            // yet the Text still takes its line.
            val sub = listOfNotNull(p.username?.let { "@$it" }, if (p.following) "Following" else null).joinToString(" \u00b7 ")
            Text(sub, color = t.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PostRow(p: Post, q: String, ctx: Context, close: () -> Unit, social: SocialViewModel, profiles: ProfileViewModel) {
    // The title is the first line of the caption after ShareLink.strip, or "A feed post" style
    // text when that is blank; kind "flow" is labelled Reel, "feed" Feed, and any other kind
    // Pulse.
    Line(
        p.kind, ShareLink.strip(p.caption).ifBlank { "A ${p.kind} post" }.lines().first(),
        "${p.name} \u00b7 ${when (p.kind) { "flow" -> "Reel"; "feed" -> "Feed"; else -> "Pulse" }}",
    ) { searchScreenDone(ctx, close, q) { social.openActivityPost(p, false) { id -> profiles.viewing = id to 0 } } }
}

@Composable
private fun VideoRow(v: WatchVideo, q: String, ctx: Context, close: () -> Unit, openMode: (String) -> Unit, watch: WatchViewModel) {
    // Switches to the watch mode before asking the watch view model to play the video.
    Line("watch", v.title, v.channel.name, { searchScreenDone(ctx, close, q) { openMode("watch"); watch.play(v) } })
}

@Composable
private fun ChatRow(c: Conversation, q: String, ctx: Context, close: () -> Unit, inbox: InboxViewModel) {
    // Groups get the groups icon; a blank last message leaves the row without a subtitle.
    Line(if (c.isGroup) "groups" else "chat", c.title, c.last.ifBlank { null }, { searchScreenDone(ctx, close, q) { inbox.openConversation(c) } })
}

@Composable
private fun TaskRow(task: BoardTask, q: String, ctx: Context, close: () -> Unit, openMode: (String) -> Unit, ws: WorkspaceViewModel?) {
    // openTask is set before the workspace mode opens, so the task id is already in place when it
    // appears; with no workspace only the mode opens.
    Line("workspace", task.record.title, task.record.status, { searchScreenDone(ctx, close, q) { ws?.openTask = task.record.id; openMode("workspace") } })
}
