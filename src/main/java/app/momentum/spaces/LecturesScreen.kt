/*
 * Draws the Lectures room from the state in LecturesViewModel: a top bar, then either a sign-in
 * prompt, a full-page view of one lecture page, the open lecture, an error, or the lecture list.
 * LecturesScreen picks the view from vm.viewing and vm.selected, and LectureList, LectureDetail,
 * LecturePlayer and ShotViewer call model methods that change those fields, which moves the screen
 * between views. Buttons that change data are disabled while vm.busy is set. LecturePlayer builds
 * one ExoPlayer per lecture and URL and hands listener and lifecycle cleanup to helper objects
 * built in its disposable effect.
 */
package app.momentum.spaces

import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.readableWidth
import app.momentum.design.tr

/**
 * The Lectures room: the list of recorded lectures (searchable for students), and the open
 * lecture with its recording, pages, questions and — for its teacher — the edit, publish and
 * answer controls. Back closes a page, then the lecture, then the screen.
 */
@Composable
fun LecturesScreen(vm: LecturesViewModel, close: () -> Unit) {
    val t = Momentum.tokens
    val selected = vm.selected
    val viewing = vm.viewing
    // System back closes one layer at a time, in the order page viewer, open lecture, screen.
    BackHandler {
        when {
            // viewing and selected are the values read at this composition; the handler is rebuilt
            // on each recomposition, so it uses the current values.
            viewing != null -> vm.viewing = null
            selected != null -> vm.close()
            else -> close()
        }
    }
    Column(Modifier.fillMaxSize().background(t.bg).windowInsetsPadding(WindowInsets.safeDrawing).readableWidth()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Unlike system back, this button does not clear vm.viewing first; with a page open it
            // calls vm.close().
            IconButton(onClick = { if (selected != null) vm.close() else close() }, modifier = Modifier.size(48.dp)) {
                RoleIcon("back", tr("Back"), tint = t.text)
            }
            Text(
                selected?.title?.ifBlank { null } ?: tr("Lectures"), color = t.text,
                style = MaterialTheme.typography.titleLarge, maxLines = 1,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            if (vm.busy || vm.loading) CircularProgressIndicator(Modifier.size(20.dp), color = t.selected, strokeWidth = 2.dp)
        }
        when {
            // The order matters: the sign-in check comes before every other view, and a page being
            // viewed takes the place of the lecture detail.
            !vm.signedIn -> Text(tr("Sign in to Momentum first."), Modifier.padding(16.dp), color = t.muted)
            viewing != null -> ShotViewer(vm, viewing)
            selected != null -> LectureDetail(vm, selected)
            // The error fills the screen only when nothing is loading and there are no items;
            // otherwise the list shows it inline above the lectures.
            vm.detailError != null && vm.busy.not() && vm.items.isEmpty() ->
                Text(vm.detailError.orEmpty(), Modifier.padding(16.dp), color = t.error)
            else -> LectureList(vm)
        }
    }
}

@Composable
private fun LectureList(vm: LecturesViewModel) {
    val t = Momentum.tokens
    // The bookmark filter is applied on the client to the items already loaded; it does not start
    // a new fetch.
    val shown = if (vm.bookmarkedOnly) vm.items.filter { it.bookmarked } else vm.items
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the student listing takes a search.
                if (vm.role == "student") {
                    OutlinedTextField(
                        value = vm.query, onValueChange = vm::search, singleLine = true,
                        label = { Text(tr("Search lectures")) }, modifier = Modifier.fillMaxWidth(),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("Bookmarked only"), Modifier.weight(1f), color = t.text)
                        Switch(checked = vm.bookmarkedOnly, onCheckedChange = { vm.bookmarkedOnly = it })
                    }
                }
                if (vm.openQuestions > 0) {
                    Text(tr("{0} open questions", vm.openQuestions), color = t.warning, style = MaterialTheme.typography.bodyMedium)
                }
                vm.error?.let { Text(it, color = t.error, style = MaterialTheme.typography.bodyMedium) }
                vm.detailError?.let { Text(it, color = t.error, style = MaterialTheme.typography.bodyMedium) }
                // The empty message is held back while loading and when an error is shown; with
                // the bookmark filter on and no bookmarks it still reads "No lectures yet."
                if (!vm.loading && shown.isEmpty() && vm.error == null) {
                    Text(tr("No lectures yet."), color = t.muted)
                }
            }
        }
        // Keyed by lecture id, so rows keep their state when the list reorders or changes.
        items(shown, key = { it.id }) { l ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp))
                    .background(t.surface).clickable(onClickLabel = tr("Open")) { vm.open(l.id) }.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(l.title.ifBlank { l.subject }, color = t.text, style = MaterialTheme.typography.titleMedium)
                // Blank parts are dropped before joining: place "", teacher "A", date "B" gives "A
                // · B" with no stray separator.
                Text(listOf(l.place, l.teacher, l.date).filter { it.isNotBlank() }.joinToString(" · "), color = t.muted, style = MaterialTheme.typography.bodySmall)
                // Each mark is present only when its condition holds, and the line is hidden when
                // none apply.
                val marks = listOfNotNull(
                    tr("Draft").takeIf { l.draft },
                    tr("{0} open questions", l.openQuestions).takeIf { l.openQuestions > 0 },
                    tr("Bookmarked").takeIf { l.bookmarked },
                )
                if (marks.isNotEmpty()) Text(marks.joinToString(" · "), color = t.selected, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun LectureDetail(vm: LecturesViewModel, l: Lecture) {
    val t = Momentum.tokens
    // Teacher controls show when either the lecture's role or the model's role is "teacher".
    val teacher = l.role == "teacher" || vm.role == "teacher"
    val student = vm.role == "student"
    // Holds the question id and the answer text, so at most one answer box is open at a time; it
    // resets when another lecture opens and, unlike question, is not kept across configuration
    // changes.
    var draftAnswer by remember(l.id) { mutableStateOf<Pair<String, String>?>(null) }
    var question by rememberSaveable(l.id) { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(listOf(l.subject, l.place).filter { it.isNotBlank() }.joinToString(" · "), color = t.muted)
                Text(listOf(l.teacher, l.date).filter { it.isNotBlank() }.joinToString(" · "), color = t.muted, style = MaterialTheme.typography.bodySmall)
                if (l.topics.isNotEmpty()) Text(l.topics.joinToString(", "), color = t.text, style = MaterialTheme.typography.bodyMedium)
                if (l.description.isNotBlank()) Text(l.description, color = t.text, style = MaterialTheme.typography.bodyMedium)
                // A book's ref, when present, is added in parentheses after its title.
                l.books.forEach { b -> Text("• " + b.title + (b.ref?.let { " ($it)" } ?: ""), color = t.muted, style = MaterialTheme.typography.bodySmall) }
                vm.notice?.let { Text(it, color = t.success, style = MaterialTheme.typography.bodyMedium) }
                vm.detailError?.let { Text(it, color = t.error, style = MaterialTheme.typography.bodyMedium) }
            }
        }
        item {
            val url = l.videoUrl
            // Without a video URL the recording state is shown instead, with the received and
            // total byte counts unless the state is "none".
            if (url != null) LecturePlayer(vm, l, url, student)
            else Text(
                if (l.recordingState == "none") tr("No recording for this lecture.")
                else tr("Recording: {0} ({1} of {2} bytes)", l.recordingState, l.recordingReceived, l.recordingTotal),
                Modifier.padding(horizontal = 16.dp), color = t.muted,
            )
        }
        if (student) item {
            OutlinedButton(onClick = { vm.toggleBookmark(l) }, modifier = Modifier.padding(horizontal = 16.dp).heightIn(min = 48.dp)) {
                Text(tr(if (l.bookmarked) "Remove bookmark" else "Bookmark"), color = t.selected)
            }
        }
        // The teacher's edit form and the draft's publish and discard.
        val edit = vm.edit
        if (teacher && edit != null) item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field is capped by take: 160 characters for the title, 600 for topics and
                // 4000 for the description, so longer pasted text is cut short.
                OutlinedTextField(edit.title, { vm.edit = edit.copy(title = it.take(160)) }, Modifier.fillMaxWidth(), label = { Text(tr("Title")) }, singleLine = true)
                OutlinedTextField(edit.topics, { vm.edit = edit.copy(topics = it.take(600)) }, Modifier.fillMaxWidth(), label = { Text(tr("Topics, comma-separated")) })
                OutlinedTextField(edit.description, { vm.edit = edit.copy(description = it.take(4000)) }, Modifier.fillMaxWidth(), label = { Text(tr("Description")) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = vm::save, enabled = !vm.busy) { Text(tr("Save"), color = t.text) }
                    // A draft offers Publish and Discard, while a published lecture offers Delete
                    // instead.
                    if (l.draft) {
                        Button(
                            onClick = vm::publish, enabled = !vm.busy,
                            colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
                        ) { Text(tr("Publish")) }
                        TextButton(onClick = vm::discard, enabled = !vm.busy) { Text(tr("Discard"), color = t.error) }
                    } else {
                        TextButton(onClick = { vm.delete(l) }, enabled = !vm.busy) { Text(tr("Delete"), color = t.error) }
                    }
                }
            }
        }
        if (l.screenshots.isNotEmpty()) item {
            Text(tr("Pages"), Modifier.padding(horizontal = 16.dp), color = t.text, style = MaterialTheme.typography.titleMedium)
        }
        // Shots and questions share this LazyColumn, and keys must be unique in it; the "shot-"
        // and "q-" prefixes keep equal ids from clashing.
        items(l.screenshots, key = { "shot-" + it.id }) { s ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(t.surface)
                    .clickable(onClickLabel = tr("Show page")) { vm.viewing = s }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("Page {0} · {1}", s.page, clock(s.seconds)), Modifier.weight(1f), color = t.text)
                if (teacher) TextButton(onClick = { vm.removeShot(s) }, enabled = !vm.busy) { Text(tr("Remove"), color = t.error) }
            }
        }
        item {
            Text(tr("Questions"), Modifier.padding(horizontal = 16.dp), color = t.text, style = MaterialTheme.typography.titleMedium)
        }
        items(l.questions, key = { "q-" + it.id }) { q ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(t.surface).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(q.body, color = if (q.hidden) t.muted else t.text, style = MaterialTheme.typography.bodyLarge)
                Text(
                    listOfNotNull(q.asker, q.atSeconds?.let { clock(it) }, q.state.ifBlank { null }, tr("hidden").takeIf { q.hidden }).joinToString(" · "),
                    color = t.muted, style = MaterialTheme.typography.bodySmall,
                )
                q.answers.forEach { a -> Text("↳ " + a.body + (if (a.by.isNotBlank()) " — " + a.by else ""), color = t.text, style = MaterialTheme.typography.bodyMedium) }
                if (teacher) {
                    // The draft answer is shown only under the question whose id it holds.
                    val typing = draftAnswer?.takeIf { it.first == q.id }
                    if (typing != null) {
                        OutlinedTextField(typing.second, { draftAnswer = q.id to it.take(2000) }, Modifier.fillMaxWidth(), label = { Text(tr("Answer")) })
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The box is closed right after answer is called, before its outcome
                            // is known.
                            TextButton(onClick = { vm.answer(q, typing.second); draftAnswer = null }, enabled = typing.second.isNotBlank() && !vm.busy) { Text(tr("Send"), color = t.selected) }
                            TextButton(onClick = { draftAnswer = null }) { Text(tr("Cancel"), color = t.muted) }
                        }
                    } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { draftAnswer = q.id to "" }) { Text(tr("Answer"), color = t.selected) }
                        TextButton(onClick = { vm.answeredInClass(q) }, enabled = !vm.busy) { Text(tr("Answered in class"), color = t.selected) }
                        TextButton(onClick = { vm.hide(q, !q.hidden) }, enabled = !vm.busy) { Text(tr(if (q.hidden) "Show" else "Hide"), color = t.muted) }
                    }
                }
            }
        }
        if (student) item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(question, { question = it.take(2000) }, Modifier.fillMaxWidth(), label = { Text(tr("Ask your teacher")) })
                // The question text is cleared as soon as ask is called; the two null arguments
                // leave out a time and a page.
                Button(
                    onClick = { vm.ask(question, null, null); question = "" },
                    enabled = question.isNotBlank() && !vm.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
                ) { Text(tr("Send question")) }
            }
        }
    }
}

/** The recording, clipped to its trim window; a student's place is saved when it stops. */
@Composable
private fun LecturePlayer(vm: LecturesViewModel, l: Lecture, url: String, student: Boolean) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Trim times are in seconds; without a trimStart the clip starts at 0.
    val clipStart = l.trimStart ?: 0
    // The box is drawn at 16:9 until the listener reports the video's own aspect ratio.
    val ratio = remember(l.id) { mutableFloatStateOf(16f / 9f) }
    val playing = remember(l.id) { mutableStateOf(false) }
    val buffering = remember(l.id) { mutableStateOf(true) }
    val failed = remember(l.id) { mutableStateOf(false) }
    val durationMs = remember(l.id) { mutableLongStateOf(0L) }
    // A new player is built when the lecture or URL changes; the old one is left to the disposable
    // returned below.
    val player = remember(l.id, url) {
        // The media requests carry headers from the model's token when one is set, and redirects
        // that switch protocol are refused.
        val source = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(false)
            .setDefaultRequestProperties(vm.token?.let { vm.core.mediaHeaders(it) } ?: emptyMap())
        // Seconds become milliseconds: trimStart 30 gives 30000 ms; an end is set only when
        // trimEnd exists, otherwise the clip runs to the end.
        val clip = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(clipStart * 1000L)
            .apply { l.trimEnd?.let { setEndPositionMs(it * 1000L) } }.build()
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(source)).build().apply {
            setMediaItem(
                MediaItem.Builder().setUri(if (url.startsWith("/")) vm.core.origin + url else url)
                    .setClippingConfiguration(clip).build(),
            )
            // A student resumes where they stopped; the saved place counts from the recording's start.
            if (student && l.position > clipStart) seekTo((l.position - clipStart) * 1000L)
            // prepare() begins loading without starting playback, since the player's
            // play-when-ready flag is off by default; playback waits for a tap. For the seek
            // above, a saved position of 90 with clipStart 30 seeks to 60000 ms in the clip.
            prepare()
        }
    }
    // Keyed on the player, so the listener and observer are added once per player; the helper
    // object built from owner, observer and player is this effect's dispose handler.
    DisposableEffect(player) {
        player.addListener(LecturePlayerListener(ratio, student, vm, l, clipStart, player, playing, buffering, failed, durationMs))
        // Playback pauses when the lifecycle owner pauses, for example when the app goes to the
        // background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) player.pause() }
        owner.lifecycle.addObserver(observer)
        LecturePlayerDisposable(owner, observer, student, vm, l, clipStart, player)
    }
    val t = Momentum.tokens
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black)
            .aspectRatio(ratio.floatValue.coerceIn(0.5f, 3f))
            .clickable(onClickLabel = tr(if (playing.value) "Pause" else "Play")) {
                // The tap reads the player's own isPlaying, not the playing state, so it follows
                // the player even before the listener updates that state.
                if (player.isPlaying) player.pause() else player.play()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The TextureView is made once by the factory and attached to this player at that time.
        AndroidView(factory = { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } }, modifier = Modifier.fillMaxSize())
        // Overlay priority: failure over buffering over the paused Play label; while playing with
        // no buffering, nothing covers the video.
        when {
            failed.value -> Text(tr("Couldn't play this recording."), color = Color.White)
            buffering.value -> CircularProgressIndicator(color = Color.White)
            !playing.value -> Text(tr("Play"), color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
    if (durationMs.longValue > 0) {
        // The length is shown in whole seconds, cut down from milliseconds: 125900 ms shows 2:05.
        Text(clock((durationMs.longValue / 1000L).toInt()), Modifier.padding(horizontal = 16.dp), color = t.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** One page of the lecture, read through the view model's bounded loader. */
@Composable
private fun ShotViewer(vm: LecturesViewModel, shot: LectureShot) {
    val t = Momentum.tokens
    // Loading restarts for each shot id; the value stays null until vm.shot returns.
    val image by produceState<ImageBitmap?>(null, shot.id) { value = vm.shot(shot) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Page {0} · {1}", shot.page, clock(shot.seconds)), Modifier.weight(1f), color = t.text)
            TextButton(onClick = { vm.viewing = null }) { Text(tr("Close"), color = t.selected) }
        }
        val bitmap = image
        // The spinner stays in place for as long as the image is null, including when vm.shot
        // returns null.
        if (bitmap == null) CircularProgressIndicator(color = t.selected)
        else Image(bitmap, contentDescription = tr("Page {0}", shot.page), Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
    }
}

/** Seconds as m:ss, or h:mm:ss from an hour. */
private fun clock(seconds: Int): String {
    // Negative input is treated as 0; 125 gives 2:05 and 3725 gives 1:02:05.
    val s = seconds.coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
