/*
 * Draws the call screen, the call history list and the button that asks for microphone and camera
 * rights before a call starts or is answered. CallScreen reads one CallEngine from CallsViewModel
 * and stacks remote video, scrims, a self-preview and a column of labels and controls. VideoPane
 * attaches a WebRTC track to a SurfaceViewRenderer and detaches it on disposal.
 * rememberCallPermission is shared by the accept button and the history page, and each keeps its
 * pending choice in a remembered one-slot array until the permission result arrives.
 */
package app.momentum.spaces

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.momentum.design.Geometry
import app.momentum.design.LocalIslandClearance
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.time.format.DateTimeFormatter
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Formats a day without a leading zero, a short month name and a 12-hour clock, for instance "5
 * Mar, 3:07 PM" in an English locale.
 */
internal val timeFormatter = DateTimeFormatter.ofPattern("d MMM, h:mm a")

/**
 * Asks for RECORD_AUDIO, plus CAMERA for a video call, and starts the call only once every
 * requested permission is granted.
 */
@Composable
fun rememberCallPermission(go: (wantsVideo: Boolean) -> Unit): (Boolean) -> Unit {
    // Captured by the returned lambda so that the current grant state is checked each time it is
    // called, not once at composition.
    val context = LocalContext.current
    // The result callback only gets the grant map, so the video choice is kept in this slot
    // between launch and result. Writing to an array does not trigger recomposition, and the value
    // lasts only as long as this composition.
    val wantsVideo = remember { booleanArrayOf(false) }
    // When the grant map does not meet the condition, go is never called and nothing else happens;
    // the user has to press again.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result[Manifest.permission.RECORD_AUDIO] == true &&
                (!wantsVideo[0] || result[Manifest.permission.CAMERA] == true)
            ) go(wantsVideo[0])
        }
    // Each call overwrites the stored choice, so if two requests overlap, the later one decides
    // what the pending result does.
    return { video ->
        wantsVideo[0] = video
        // listOfNotNull drops the null, so a voice call asks for one permission and a video call
        // for two.
        val needed = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (video) Manifest.permission.CAMERA else null,
        )
        // Only permissions not yet held are requested. If the list comes out empty, go runs at
        // once without showing the system dialog.
        val missing = needed.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) go(video) else launcher.launch(missing.toTypedArray())
    }
}

/**
 * Full-screen call UI, drawn only while the view model holds an engine with a non-empty id.
 * Otherwise the early return on the next line leaves nothing on screen.
 */
@Composable
fun CallScreen(calls: CallsViewModel) {
    val call = calls.engine?.takeIf { it.id != "" } ?: return
    val tokens = Momentum.tokens
    // Back does nothing while a call is on screen; the call ends from its buttons.
    BackHandler(onBack = {})

    // The video flag passed to the permission helper only decides which permissions are asked for;
    // calls.accept() itself is called without it.
    val accept = rememberCallPermission { calls.accept() }

    // Children are drawn in order, so each later layer sits above the one before: remote video,
    // then the scrims, then the self-preview, then the labels and buttons.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0E14)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The remote picture fills the screen.
        val remote = if (call.video) call.remoteVideos.values.firstOrNull() else null
        // Only one remote track is shown, the first one that the map's values yield, even when
        // several are present.
        if (remote != null) {
            VideoPane(remote, call, Modifier.fillMaxSize())
        }
        // Scrims keep the title and the controls readable over bright video.
        if (call.video && call.remoteVideos.isNotEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.65f), Color.Transparent))),
            )
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))),
            )
        }
        // Our own camera as the usual floating preview in the corner.
        val local = if (call.video && call.cameraOn) call.localVideo else null
        if (local != null) {
            // Both panes are SurfaceViews, so the small one asks for media-overlay z-order to stay
            // visible above the full-screen picture.
            VideoPane(
                local,
                call,
                Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp)
                    .size(width = 110.dp, height = 160.dp)
                    .clip(RoundedCornerShape(16.dp)),
                mirror = call.frontCamera,
                onTop = true,
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Spacing used for the avatar, title and status stack.
            Spacer(Modifier.height(48.dp))
            // The avatar only stands in while there's no picture to show.
            if (!(call.video && call.remoteVideos.isNotEmpty())) {
                Avatar(call.title, call.groupId.isNotEmpty(), 112)
            }
            Spacer(Modifier.height(20.dp))
            // While the floating preview occupies the top-right corner, pull the labels clear of it.
            val selfPip = call.localVideo != null && call.video && call.cameraOn
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = if (selfPip) 126.dp else 0.dp),
                horizontalAlignment = if (selfPip) Alignment.Start else Alignment.CenterHorizontally,
            ) {
                Text(
                    text = call.title,
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White,
                    textAlign = if (selfPip) TextAlign.Start else TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics { heading() },
                )
                // An error takes precedence over the timer, and any other state is shown as its
                // raw string. When connected, elapsed is split into minutes and seconds, so 125
                // gives "2:05" and 3725 gives "62:05", since hours are never split out. The polite
                // live region lets a screen reader announce changes without interrupting.
                Text(
                    text = when {
                        call.error.isNotBlank() -> call.error
                        call.state == "Connected" ->
                            "%d:%02d".format(call.elapsed / 60, call.elapsed % 60) + " · ${call.quality}"
                        else -> call.state
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.White.copy(alpha = 0.8f),
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }

            // The weighted spacer takes all leftover height, so the button row always sits at the
            // bottom of the safe area.
            Spacer(Modifier.weight(1f))

            // An incoming call offers only Decline and Accept, and all other controls appear once
            // the call is no longer incoming.
            if (call.incoming) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // Declining and ending both go through the same calls.end.
                    CallButton(symbol = "✕", label = "Decline", color = Color(0xFFE5484D), onClick = calls::end)
                    // A video invitation is answered with the camera on.
                    CallButton(
                        symbol = if (call.video) "▶" else "✆",
                        label = "Accept",
                        color = Color(0xFF30A46C),
                        onClick = { accept(call.video) },
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // A brighter fill marks the active state: muted, speaker on, and for the
                    // camera the off state.
                    CallButton(
                        symbol = if (call.muted) "🔇" else "🎙",
                        label = if (call.muted) "Unmute" else "Mute",
                        color = Color.White.copy(alpha = if (call.muted) 0.35f else 0.15f),
                        onClick = call::toggleMute,
                    )
                    CallButton(
                        symbol = "\uD83D\uDD0A",
                        label = if (call.speaker) "Speaker on" else "Speaker",
                        color = Color.White.copy(alpha = if (call.speaker) 0.35f else 0.15f),
                        onClick = call::toggleSpeaker,
                    )
                    // The camera buttons exist only on video calls, so a voice call shows three
                    // buttons and a video call five.
                    if (call.video) {
                        CallButton(
                            symbol = "📷",
                            label = if (call.cameraOn) "Camera off" else "Camera on",
                            color = Color.White.copy(alpha = if (call.cameraOn) 0.15f else 0.35f),
                            onClick = call::toggleCamera,
                        )
                        // Flip between the front and back camera.
                        CallButton(
                            symbol = "↺",
                            label = "Flip",
                            color = Color.White.copy(alpha = 0.15f),
                            onClick = call::flipCamera,
                        )
                    }
                    CallButton(symbol = "✕", label = "End", color = Color(0xFFE5484D), onClick = calls::end)
                }
            }
            // The footer varies only with whether the call has a group id.
            Text(
                text = tr(
                    if (call.groupId.isNotEmpty()) "Group calls hold up to 4 people."
                    else "Calls go through Momentum. Keep Spaces open to receive them.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.55f),
                modifier = Modifier.padding(top = 20.dp),
            )
        }
    }
}

/**
 * A 68 dp round button with its label underneath. The clickable and the content description both
 * receive the label as passed in, while the visible caption goes through tr.
 */
@Composable
private fun CallButton(symbol: String, label: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(68.dp)
                .clip(CircleShape)
                .background(color)
                .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            // The glyph; the parent carries the spoken label.
            Text(text = symbol, fontSize = 26.sp, color = Color.White)
        }
        Text(
            text = tr(label),
            style = MaterialTheme.typography.labelMedium,
            color = Color.White.copy(alpha = 0.85f),
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Hosts one SurfaceViewRenderer for one track. key(track) discards the view when the track
 * changes, so the factory runs again and the new track gets its own renderer.
 */
@Composable
private fun VideoPane(
    track: VideoTrack,
    engine: CallEngine,
    modifier: Modifier,
    mirror: Boolean = false,
    onTop: Boolean = false,
) {
    // The var below is filled in by the factory so that the dispose step can reach the same
    // renderer.
    key(track) {
    var renderer: SurfaceViewRenderer? = null
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // Uses the engine's shared EGL context with no renderer events. init must come
                // before the renderer is added as a sink.
                init(engine.egl.eglBaseContext, null)
                setEnableHardwareScaler(true)
                setMirror(mirror)
                // Set only on the small preview, and only at creation, since the factory runs once
                // per view.
                if (onTop) setZOrderMediaOverlay(true)
                renderer = this
                track.addSink(this)
            }
        },
        update = { it.setMirror(mirror) },
        modifier = modifier,
    )
    // Runs on leaving the screen or on a track change. The sink is removed before release so that
    // no frame reaches a released renderer. If the factory never ran, both steps are skipped.
    DisposableEffect(track) {
        onDispose {
            renderer?.let { track.removeSink(it) }
            renderer?.release()
        }
    }
    }
}

/**
 * Lists past calls and lets each row start a new call after the permission check.
 */
@Composable
fun CallsPage(calls: CallsViewModel) {
    val tokens = Momentum.tokens
    // The Unit key loads history once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { calls.loadHistory() }

    // The row being called, read once the permission result arrives.
    val pendingCall = androidx.compose.runtime.remember { arrayOfNulls<CallRow>(1) }
    // When the slot is still empty as the result arrives, no call is placed.
    val requestPermission = rememberCallPermission { wantsVideo ->
        pendingCall[0]?.let { calls.call(it.peer, it.name, wantsVideo) }
    }

    // Bottom padding adds the island clearance so that the last row can scroll clear of it.
    val bottomClearance = LocalIslandClearance.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = Geometry.gutter,
            end = Geometry.gutter,
            top = 8.dp,
            bottom = bottomClearance + 8.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            Text(
                text = tr("Calls"),
                style = MaterialTheme.typography.headlineMedium,
                color = tokens.text,
                modifier = Modifier.semantics { heading() },
            )
        }
        item {
            Text(
                text = tr("Voice and video calls with your Momentum chats. Call from a chat's header. Keep Spaces open to receive calls."),
                style = MaterialTheme.typography.bodyMedium,
                color = tokens.muted,
            )
        }
        // A load error appears as its own row above the list.
        calls.historyError?.let {
            item { Text(text = it, color = tokens.error) }
        }
        // The empty message is shown only when there is no error, so a failed load shows the error
        // alone.
        if (calls.history.isEmpty() && calls.historyError == null) {
            item {
                Text(
                    text = tr("No calls yet."),
                    color = tokens.muted,
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            }
        }
        // Row ids must be unique, because LazyColumn throws on duplicate keys. Each row's button
        // stores its call in pendingCall before asking for the permissions.
        items(calls.history.size, key = CallsPageKeyOf({ it.id }, calls.history)) { i ->
            CallsPageItemContent(calls.history, tokens, pendingCall, requestPermission)(this, i)
        }
    }
}
