/*
 * Finds web links in post text and draws what a Pulse post shows under its caption: its photo or
 * video, a card for a shared piece or a linked post's own media, a card for the first web link,
 * and a sheet listing the threads that share a post. Images and video frames are fetched through
 * SocialViewModel and kept in remembered state keyed by media id, so a new id starts a fresh load.
 * Double-tap liking is set up only when a post is given and the LocalDoubleTapLike flag is on.
 * Plain http links go through a warning dialog before they open, while https links open at once.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.momentum.account.Media
import app.momentum.account.Post
import app.momentum.account.ShareLink
import app.momentum.design.Geometry
import app.momentum.design.LocalMotionAllowed
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import java.net.URI

/**
 * Matches http or https followed by URL-safe characters, so a match stops at whitespace, quotes,
 * angle brackets and any character outside the set; trailing punctuation is still included and is
 * removed by trimLinkEnd.
 */
val WEB_LINK = Regex("https?://[A-Za-z0-9._~:/?#\\[\\]@!$&'()*+,;=%-]+")

/**
 * Returns every match in text order, each trimmed; an empty list when the text has no link.
 */
fun webLinks(text: String): List<String> = WEB_LINK.findAll(text)
    .map { trimLinkEnd(it.value) }
    .toList()

/**
 * Removes trailing characters that usually end a sentence rather than a link, one at a time from
 * the end, until the last character is one that should stay.
 */
fun trimLinkEnd(link: String): String {
    var s = link
    while (s.isNotEmpty()) {
        val last = s.last()
        s = when {
            // Sentence punctuation at the end is always dropped, so a link followed by "?!" loses
            // both characters.
            last in ".,!?;:'" -> s.dropLast(1)
            // A closing parenthesis is dropped only while ')' outnumbers '(' in the whole string:
            // a link wrapped in parentheses loses its unmatched ')', but one whose path has a
            // balanced "(...)" keeps it. For example, with a trailing ")." the '.' goes first,
            // then the ')' if no '(' appears.
            last == ')' && s.count { it == ')' } > s.count { it == '(' } -> s.dropLast(1)
            else -> return s
        }
    }
    // Reached only when every character was stripped, so it returns an empty string.
    return s
}

/**
 * A photo or clip inside a post. A video shows its first frame and a play
 * button until it's tapped. A double tap likes [post], with a heart burst, while "Double-tap to
 * like" is on.
 */
@Composable
fun PulseMedia(media: Media, model: SocialViewModel, description: String, post: Post? = null) {
    val tokens = Momentum.tokens
    val heart = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val motion = LocalMotionAllowed.current
    // The handler exists only with a post and the double-tap setting on, and is rebuilt when the
    // post or the motion setting changes; otherwise likes is null and no heart or gesture is
    // added.
    val likes = post?.takeIf { LocalDoubleTapLike.current }?.let { remember(it, motion) { HeartTapHandler(it, model, motion, scope, heart) } }
    Box(
        Modifier.padding(top = 10.dp, end = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(18.dp)).background(Color.Black)
            .then(likes?.let { Modifier.pointerInput(it, it) } ?: Modifier),
    ) {
        // The heart burst, drawn over the photo or video.
        if (likes != null) {
            // The heart's scale and alpha both follow the Animatable, with alpha clamped to 0..1
            // so values above 1 only enlarge the icon.
            RoleIcon(
                "like-tilted-right", null,
                Modifier.align(Alignment.Center).zIndex(1f).graphicsLayer { scaleX = heart.value; scaleY = heart.value; alpha = heart.value.coerceIn(0f, 1f) },
                true, tokens.selected, 96.dp,
            )
        }
        // Photos take this branch and return early; only videos reach the player code below.
        if (!media.isVideo) {
            // Starts as a portrait box; MediaImage reports the real ratio once
            // it's known.
            var ratio by remember(media.id) { mutableStateOf(0.8f) }
            // The reported width/height ratio is held between 0.8 and 2: a 1000×500 photo gives
            // 2.0 and shows at half the width in height, while a 600×1200 one gives 0.5 and is
            // held at 0.8.
            Box(Modifier.fillMaxWidth().aspectRatio(ratio.coerceIn(0.8f, 2f))) {
                MediaImage(media, description, model, true) { ratio = it }
            }
            // This return leaves PulseMedia itself, because Box is inline, so none of the video
            // state below is created for a photo.
            return
        }

        var playing by remember(media.id) { mutableStateOf(false) }
        var thumbnail by remember(media.id) { mutableStateOf<ImageBitmap?>(null) }
        // The preview frame is requested at 360dp in pixels, for example 1080px at a density of 3.
        val frame = with(LocalDensity.current) { 360.dp.roundToPx() }
        // The frame loads once per media id; until it arrives only the black background and the
        // play button show.
        LaunchedEffect(media.id) { thumbnail = model.videoFrame(media, frame) }

        // Videos keep a fixed portrait frame.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.8f),
            contentAlignment = Alignment.Center,
        ) {
            if (playing) {
                // After a tap the player replaces the thumbnail, and nothing here sets playing
                // back to false for the same media id. The double-tap action is handed to the
                // player so liking still works over the video.
                FlowVideo(media, model, description, likes?.onDoubleTap)
            } else {
                thumbnail?.let { frame ->
                    Image(frame, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Box(
                    Modifier.size(64.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f))
                        .clickable(onClickLabel = "Play video") { playing = true }
                        .semantics { contentDescription = "$description. Play video" },
                    contentAlignment = Alignment.Center,
                ) { Text("▶", color = Color.White, fontSize = 26.sp) }
            }
        }
    }
}

/**
 * What a Pulse post carries under its caption: a shared piece, and any web link.
 */
@Composable
fun LinkedContent(text: String, authorId: String, model: SocialViewModel) {
    val tokens = Momentum.tokens
    // Both lookups rerun only when the text changes; target pairs a kind with an id.
    val target = remember(text) { ShareLink.find(text) }
    val web = remember(text) { webLinks(text).firstOrNull() }
    val cards = LocalShareCards.current

    // A link to the author's own pulse post with the same caption shows that
    // post's media instead of a share card.
    if (target != null && target.first == "post") {
        // Nothing is drawn for a linked post until the fetch finishes, so a share card never
        // appears and is then swapped for media.
        var linked by remember(target.second) { mutableStateOf<Post?>(null) }
        var loaded by remember(target.second) { mutableStateOf(false) }
        LaunchedEffect(target.second) {
            linked = model.postById(target.second)
            loaded = true
        }
        val post = linked
        // The media is shown only when the linked post is by the same author, is a pulse post with
        // media, and has a caption equal to this text with the share link removed, ignoring
        // surrounding whitespace. Anything else falls back to a share card.
        if (post != null && post.authorId == authorId && post.kind == "pulse" &&
            post.media.isNotEmpty() && post.caption.trim() == ShareLink.strip(text).trim()
        ) {
            // Only the first media item is shown. No post is passed, so it gets no double-tap
            // like.
            PulseMedia(post.media.first(), model, "Photo or video from ${post.name}")
        } else if (loaded && cards != null) {
            Box(Modifier.padding(top = 10.dp)) {
                ShareCard("post", target.second, cards)
            }
        }
    } else if (target != null && cards != null) {
        Box(Modifier.padding(top = 10.dp)) {
            ShareCard(target.first, target.second, cards)
        }
    }
    // Only the first web link in the text gets a card; the others stay as plain text.
    web?.let {
        WebLinkCard(it)
    }
}

/**
 * A card for a web link, showing the host and the address. Plain `http://`
 * links are only opened after a warning.
 */
@Composable
private fun WebLinkCard(url: String) {
    val tokens = Momentum.tokens
    val uriHandler = LocalUriHandler.current
    var askingToOpen by remember { mutableStateOf(false) }
    val host = remember(url) { runCatching { URI(url).host?.removePrefix("www.") }.getOrNull() ?: url }

    fun open() {
        // Only https links open straight away; anything else raises the warning dialog. A failure
        // to open is swallowed, so the tap just does nothing.
        if (url.startsWith("https://")) runCatching { uriHandler.openUri(url) } else askingToOpen = true
    }
    Row(
        Modifier
            .padding(top = 10.dp, end = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tokens.raised)
            .border(1.dp, tokens.border.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .clickable(onClickLabel = "Open $host") { open() }
            .heightIn(min = 56.dp)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                .background(tokens.selected.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Text("🔗", fontSize = 16.sp) }
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(host, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall)
            // The scheme is removed for display, so the secure and insecure forms look alike here
            // and the label below marks the difference.
            Text(
                url.removePrefix("https://").removePrefix("http://"),
                color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // webLinks matches only http and https, so this label appears for plain http links.
        if (!url.startsWith("https://")) {
            Text(
                tr("Not secure"),
                color = tokens.warning, style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    // The dialog is the only path to opening a non-https link, and any button or dismissal closes
    // it first.
    if (askingToOpen) {
        AlertDialog(
            onDismissRequest = { askingToOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    askingToOpen = false
                    runCatching { uriHandler.openUri(url) }
                }) { Text(tr("Open anyway")) }
            },
            dismissButton = {
                TextButton(onClick = { askingToOpen = false }) { Text(tr("Cancel")) }
            },
            title = { Text(tr("This link isn't secure")) },
            text = {
                Text(
                    "$host doesn't use HTTPS, so others on your network could see or change it.",
                )
            },
        )
    }
}

/**
 * Bottom sheet listing the Pulse threads that share a post, with a button to
 * start a new one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadsAboutSheet(post: Post, model: SocialViewModel, onDismiss: () -> Unit) {
    val tokens = Momentum.tokens
    // Loading starts each time the sheet opens for a post id; the sheet then shows whatever the
    // model holds under that id, or an empty Timeline before any entry exists.
    LaunchedEffect(post.id) { model.loadThreadsAbout(post, true) }
    val timeline = model.threadsAbout[post.id] ?: Timeline()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = tokens.bg,
    ) {
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(min = 360.dp),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Column(Modifier.padding(horizontal = Geometry.gutter)) {
                    Text(
                        "🧵 Threads about this ${if (post.kind == "flow") "reel" else "post"}",
                        modifier = Modifier.semantics { heading() },
                        color = tokens.text, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "Pulse conversations that share ${post.name}'s ${
                            if (post.kind == "flow") "reel" else "post"
                        }. Comments stay on the post; threads are for longer takes.",
                        modifier = Modifier.padding(top = 2.dp),
                        color = tokens.muted, style = MaterialTheme.typography.bodySmall,
                    )
                    Button(
                        onClick = {
                            onDismiss()
                            model.startCompose("pulse", about = post)
                        },
                        modifier = Modifier.padding(top = 12.dp).fillMaxWidth().heightIn(min = 52.dp),
                        shape = RoundedCornerShape(28.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
                    ) { Text(tr("Start a thread")) }
                }
            }
            when {
                // The cases are checked in order. The spinner shows only while nothing is loaded
                // yet, so a refresh with threads already present falls through to the error or
                // count row, and threads already loaded still list below an error.
                timeline.loading && timeline.posts.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = tokens.selected)
                    }
                }
                timeline.error != null -> item {
                    Text(
                        timeline.error!!,
                        modifier = Modifier.padding(horizontal = Geometry.gutter),
                        color = tokens.error,
                    )
                }
                timeline.posts.isEmpty() -> item {
                    Text(
                        tr("No threads yet. Start the first one."),
                        modifier = Modifier.padding(horizontal = Geometry.gutter, vertical = 16.dp),
                        color = tokens.muted,
                    )
                }
                else -> item {
                    Text(
                        if (timeline.posts.size == 1) "1 thread" else "${timeline.posts.size} threads",
                        modifier = Modifier.padding(horizontal = Geometry.gutter).semantics { heading() },
                        color = tokens.cyan, style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Rows are keyed by thread id, so each card keeps its state when the list changes.
            items(timeline.posts, key = { "about:${it.id}" }) { thread ->
                PostCard(thread, model, compact = true)
            }
        }
    }
}

/**
 * A post's photo, loaded through the session and cropped to fill ([fill]) or fitted; [onRatio]
 * gets its width/height once it has loaded.
 */
@Composable
fun MediaImage(media: Media, description: String, social: SocialViewModel, fill: Boolean, onRatio: (Float) -> Unit = {}) {
    // Images are requested at 360dp in pixels, the same size PulseMedia uses for video frames.
    val px = with(LocalDensity.current) { 360.dp.roundToPx() }
    // A cached bitmap shows at once; a network load starts only when the cache has none, and a
    // failed load leaves the slot empty.
    var bmp by remember(media.id) { mutableStateOf(social.cachedImage(media.id)) }
    LaunchedEffect(media.id) { if (bmp == null) bmp = social.image(media.url, media.id, px).getOrNull() }
    val loaded = bmp
    // The ratio is sent each time a new bitmap arrives; a zero height is skipped to avoid dividing
    // by zero. A 1200×900 image reports 1.333.
    LaunchedEffect(loaded) { if (loaded != null && loaded.height > 0) onRatio(loaded.width.toFloat() / loaded.height) }
    if (loaded != null) {
        Image(loaded, description, Modifier.fillMaxSize(), contentScale = if (fill) ContentScale.Crop else ContentScale.Fit)
    }
}
