/*
 * Draws a floating mode dot and, when opened, a full-screen switcher overlay in one of seven
 * styles, plus a reel action fan and a like heart burst placed relative to that dot. The dot
 * writes its root-pixel centre into SwitcherState and hands each gesture to ModeDotPressHandler.
 * The overlay records its root origin, density and dp size into the same state. While the state is
 * open and has a layout, the overlay draws that layout's slots, its dot position, and the state's
 * hot id and pointer. Slots are positioned in dp by anchorAt and flown out of the dot by fromDot,
 * both driven by one appearance progress. ReelActionsLayer reads the dot's dp position and radius
 * from the same state and collapses whenever the switcher is open.
 */
package app.momentum.spaces

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.momentum.design.GlassSurface
import app.momentum.design.LocalMotionAllowed
import app.momentum.design.Momentum
import app.momentum.design.MomentumShapes
import app.momentum.design.MomentumTokens
import app.momentum.design.MotionSpecs
import app.momentum.design.RoleIcon
import app.momentum.design.confirmedPop
import app.momentum.design.tr
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Falls back to a ReelActionsHost built by the default factory when no provider is present.
 * Because it is static, providing a different value recomposes the whole subtree below the
 * provider, not just its readers.
 */
internal val LocalReelActionsHost = staticCompositionLocalOf { ReelActionsHost() }

/**
 * Reads false wherever no provider sets it.
 */
internal val LocalDoubleTapLike = staticCompositionLocalOf { false }

/**
 * Null wherever no provider sets a slot, so every reader must handle its absence.
 */
internal val LocalModeDot = staticCompositionLocalOf<ModeDotSlot?> { null }

/**
 * Maps three known mode ids to fixed one-word labels and falls back to the mode's full title for
 * any other id. Callers can therefore pass any id and still get a non-blank label, provided the
 * mode has a title.
 */
fun SpaceMode.shortTitle(): String = when (id) {
    "students-community-connectors" -> "Students"
    "workspace" -> "Workspace"
    "inside-internet" -> "Inside"
    else -> title
}

// Places the content so that its anchor point (by default its centre) lands on (x, y).
private fun Modifier.anchorAt(
    x: Dp,
    y: Dp,
    anchor: Density.(Int, Int) -> IntOffset = { width, height -> IntOffset(width / 2, height / 2) },
): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(Constraints())
    // The child is measured with empty Constraints so it keeps its natural size, while this layout
    // claims the parent's full maximum size. Every anchored child therefore shares the parent's
    // top-left corner as its origin, and x and y are offsets from that corner.
    layout(constraints.maxWidth, constraints.maxHeight) {
        // The anchor lambda runs in the Density scope so it can turn dp into pixels. The default
        // returns the child's centre, and callers pass other points such as a circle's centre or a
        // docked edge.
        val offset = anchor(this, placeable.width, placeable.height)
        // Example: x = 100dp at density 2 with a 60px-wide child and the default anchor places the
        // child at 200 - 30 = 170px, so its centre lands on 200px.
        placeable.place(x.roundToPx() - offset.x, y.roundToPx() - offset.y)
    }
}

// Switcher coordinates are held in dp as plain floats.
private fun Modifier.anchorAt(
    x: Float,
    y: Float,
    anchor: Density.(Int, Int) -> IntOffset = { width, height -> IntOffset(width / 2, height / 2) },
): Modifier = anchorAt(x.dp, y.dp, anchor)

/**
 * The floating mode dot. A tap calls [onTap]; holding it (or sliding off it) opens the
 * switcher through [onOpen]; lifting over a mode in the open switcher calls
 * [onSwitch]. A [compact] dot is drawn smaller.
 */
@Composable
fun ModeDot(
    state: SwitcherState,
    settings: SwitcherSettings,
    currentMode: String,
    compact: Boolean,
    onTap: () -> Unit,
    onOpen: () -> Unit,
    onSwitch: (String) -> Unit,
) {
    val tokens = Momentum.tokens
    val haptic = LocalHapticFeedback.current
    // The drawn dot animates between 46dp and 52dp inside a fixed 56dp box, so switching to
    // compact changes only the drawing, never the hit area or layout size.
    val dotSize by animateDpAsState(if (compact) 46.dp else 52.dp, MotionSpecs.spatial(), label = "dot")
    // The press handler restarts only when haptics is switched, so it reads these holders for the latest values.
    val latestTap = rememberUpdatedState(onTap)
    val latestOpen = rememberUpdatedState(onOpen)
    val latestSwitch = rememberUpdatedState(onSwitch)
    val latestSettings = rememberUpdatedState(settings)
    val latestMode = rememberUpdatedState(currentMode)
    // Shared with the press handler, which sets it while a finger is down; the scale animation
    // below reads it.
    val pressed = remember { mutableStateOf(false) }
    // A press shrinks the surface to 90 percent, e.g. a 52dp dot appears at about 46.8dp,
    // springing back on release.
    val pressScale = animateFloatAsState(if (pressed.value) 0.90f else 1f, MotionSpecs.fastSpatial(), label = "press")
    // A feedback sink that ignores every request. It is handed to the press handler when haptics
    // are off, so the handler can request feedback unconditionally.
    val quiet = remember { object : HapticFeedback { override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {} } }
    // The semantics modifier receives the favourites with every entry equal to the current mode
    // removed. Accessibility custom actions therefore never offer a switch to the mode already
    // shown.
    Box(
        Modifier
            .size(56.dp)
            .systemGestureExclusion()
            .modeDot(modeById(currentMode), settings.favourites.filterNot { it == currentMode }, latestTap, latestSwitch, state)
            .pointerInput(settings.haptics) {
                // A 12dp touch slop converted to pixels at the pointer-input density; the handler
                // receives it as a plain float.
                val slop = 12.dp.toPx()
                // The haptics choice is read once here. Because the input block is keyed on
                // settings.haptics, toggling that setting restarts input and builds a new handler
                // with the other feedback object. Callbacks, settings and mode are passed as State
                // holders, so the same handler still sees their latest values.
                val handler = ModeDotPressHandler(
                    state, slop, pressed, latestSettings, latestTap, latestOpen,
                    if (latestSettings.value.haptics) haptic else quiet, latestMode, latestSwitch,
                )
                // awaitEachGesture runs the handler once per gesture, from first down until every
                // pointer lifts, then waits for the next gesture with the same handler.
                awaitEachGesture { with(handler) { handle() } }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Only the glass surface scales, so a press never moves or shrinks the 56dp hit area
        // around it.
        GlassSurface(
            modifier = Modifier.size(dotSize).modeDotScale(pressScale),
            shape = CircleShape,
            elevation = 10.dp,
        ) { ModeDotCore(state.open, tokens) }
    }
}


// Position reporting, visibility and accessibility semantics of the mode dot.
internal fun Modifier.modeDot(
    mode: SpaceMode,
    configuredModes: List<String>,
    onOpenRequested: State<() -> Unit>,
    onSwitchRequested: State<(String) -> Unit>,
    switcherState: SwitcherState,
): Modifier = this
    .onGloballyPositioned { coordinates ->
        val pos = coordinates.positionInRoot()
        // Stored in root pixels: positionInRoot gives the top-left in px, and half the measured px
        // size is added. E.g. a top-left of (40, 900) with a 112px box gives (96, 956).
        switcherState.dotCentreRoot =
            Offset(pos.x + coordinates.size.width / 2f, pos.y + coordinates.size.height / 2f)
    }
    .graphicsLayer {
        // The dot is hidden while the switcher is open.
        alpha = if (switcherState.open) 0f else 1f
    }
    .semantics {
        role = Role.Button
        contentDescription = "Mode switcher"
        stateDescription = "${mode.title} mode"
        // The callback is read from its State holder when the action fires, so the latest lambda
        // runs even though this block captured the holder. Returning true reports the action as
        // handled.
        onClick(label = "Open Your Spaces") { onOpenRequested.value(); true }
        // One custom action per configured id, in list order. Each is labelled with the target
        // mode's title and passes the raw id to the switch callback.
        customActions = configuredModes.map { modeId ->
            val targetMode = modeById(modeId)
            CustomAccessibilityAction("Switch to ${targetMode.title}") {
                onSwitchRequested.value(modeId)
                true
            }
        }
    }

// Scales the dot's surface by the animated scale value.
internal fun Modifier.modeDotScale(scale: State<Float>): Modifier = this
    .graphicsLayer {
        // Reading the State inside the layer block means a changing scale updates only the layer,
        // without recomposing ModeDot.
        scaleX = scale.value
        scaleY = scale.value
    }

@Composable
private fun BoxScope.ModeDotCore(active: Boolean, tokens: MomentumTokens) {
    // The core disc is 24dp, shrinking to 21dp when active. It is clipped to a circle and filled
    // with a three-stop radial gradient whose middle stop is the theme's action colour.
    Box(
        Modifier
            .align(Alignment.Center)
            .size(if (active) 21.dp else 24.dp)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFFD7C9FF), tokens.action, Color(0xFF6740C5)),
                ),
            ),
    )
}

/**
 * The overlay. One composable, all seven skins.
 */
@Composable
fun ModeSwitcherOverlay(
    state: SwitcherState,
    settings: SwitcherSettings,
    thumbs: Map<String, ImageBitmap>,
) {
    val tokens = Momentum.tokens
    val motionAllowed = LocalMotionAllowed.current
    val density = LocalDensity.current

    // Appearance progress shared by every slot in the overlay. It is snapped rather than animated
    // back to 0 on close.
    val appear = remember { Animatable(0f) }
    // Keyed on open, so each opening restarts from 0. With motion allowed, a spring at damping
    // 0.62 overshoots past 1 before settling, so readers of this progress can briefly see values
    // above 1. Without motion it jumps straight to 1.
    LaunchedEffect(state.open) {
        if (state.open) {
            appear.snapTo(0f)
            if (motionAllowed) {
                appear.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 420f))
            } else appear.snapTo(1f)
        } else appear.snapTo(0f)
    }

    // Geometry is recorded on every placement, even while closed. The state therefore already
    // holds the overlay's origin, density and dp size before an opening computes its layout.
    Box(
        Modifier.fillMaxSize().onGloballyPositioned { c -> updateOverlayGeometry(state, density, c) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Touch indicator, when enabled.
        if (settings.showTouches && state.touching) TouchSpot(state)

        val l = state.layout
        // The touch spot is drawn before this early return, so it can show while the switcher is
        // closed. Everything below needs an open state and a computed layout.
        if (!state.open || l == null) return@Box

        // Density factor for the Canvas code below, where layout values held in dp must be
        // multiplied into pixels.
        val d = density.density
        val hot = state.hot

        // The full preview is off for the bubble style, which shows its own.
        val preview = settings.preview && l.style != SwitcherStyle.BUBBLE
        // showPreview is always false for BUBBLE, so that style's scrim always takes its own 0.32
        // branch below and never the 0.38 preview level.
        val showPreview = preview && hot != null

        // Shows a full-screen thumbnail of the aimed-at mode under the scrim. When thumbs has no
        // entry for the hot id, nothing is drawn here, yet the scrim still lightens to the preview
        // level.
        AnimatedVisibility(
            showPreview,
            enter = fadeIn(MotionSpecs.fastEffects()),
            exit = fadeOut(MotionSpecs.fastEffects()),
        ) {
            val thumb = hot?.let { thumbs[it] }
            if (thumb != null) {
                Image(thumb, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }

        // Scrim, fading in with the overlay; lighter while a preview shows beneath it.
        val scrim by animateFloatAsState(
            targetValue = when {
                showPreview -> 0.38f
                l.style == SwitcherStyle.BUBBLE -> 0.32f
                else -> 0.62f
            },
            animationSpec = MotionSpecs.effects(),
            label = "scrim",
        )
        // Two separate animations combine: the scrim's darkness follows scrim, and its fade-in
        // follows appear. On opening it rises from transparent while its target level animates on
        // its own.
        Box(Modifier.fillMaxSize()
            .graphicsLayer { this.alpha = appear.value }
            .background(Color(0xFF04060E).copy(alpha = scrim)))

        // Appearance progress, read lazily by every slot.
        val recep = { appear.value }

        // Each branch draws from the same slots, dot position and hot id. CLASSIC draws no slots,
        // leaving only the elements drawn after this block.
        when (l.style) {
            // ------------------------------------------------------------- 1 ARC
            SwitcherStyle.ARC -> {
                // Rings, radiating out of the dot.
                val rings = l.slots.groupBy {
                    (Offset(it.x - l.dot.x, it.y - l.dot.y).getDistance() / 20f).roundToInt()
                }
                // Spokes run from 22dp out of the dot to 18dp short of each slot, computed in dp
                // and multiplied by d into pixels. A slot closer than 22dp to the dot gets no
                // spoke, which also avoids dividing by a zero distance.
                Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = appear.value }) {
                    // Rings bucket slots by distance divided by 20dp, rounded: 95dp and 105dp both
                    // fall in ring 5, and 115dp in ring 6. Every slot in every ring still gets its
                    // own spoke, so the grouping only orders the drawing.
                    for ((_, ring) in rings) {
                        for (s in ring) {
                            val v = Offset(s.x - l.dot.x, s.y - l.dot.y)
                            val dist = v.getDistance()
                            if (dist < 22f) continue
                            // u is the unit direction from the dot to the slot. E.g. a slot 100dp
                            // straight above gives u = (0, -1) and a spoke from 22dp to 82dp above
                            // the dot.
                            val u = v / dist
                            drawLine(
                                Color(0xFFF5F4F0).copy(alpha = 0.06f),
                                Offset((l.dot.x + u.x * 22f) * d, (l.dot.y + u.y * 22f) * d),
                                Offset((l.dot.x + u.x * (dist - 18f)) * d, (l.dot.y + u.y * (dist - 18f)) * d),
                                strokeWidth = 1f * d,
                            )
                        }
                    }
                }
                for (s in l.slots) {
                    val v = Offset(s.x - l.dot.x, s.y - l.dot.y)
                    val dir = v / v.getDistance()
                    val farthest = l.slots.maxOf { Offset(it.x - l.dot.x, it.y - l.dot.y).getDistance() }
                    // A slot counts as inner when it sits more than 20dp nearer the dot than the
                    // farthest slot. E.g. with the farthest at 160dp, a slot at 130dp is inner and
                    // one at 145dp is not.
                    val inner = v.getDistance() < farthest - 20f
                    // ARC bubbles never show their built-in name pill (resting is false); the
                    // pills placed below carry the names instead.
                    Bubble(s, l.dot, recep, anchored = hot == s.id, baseDia = 52.dp, resting = false)
                    // Outer labels sit beyond their bubble; inner ones show only while aimed
                    // at, tucked toward the dot.
                    if (!inner || hot == s.id) {
                        // Example: a slot at (200, 300) above a dot at (200, 500) has dir (0, -1).
                        // An outer label then sits at (200, 252), and an inner one at (200, 346),
                        // tucked back toward the dot.
                        val lp = if (inner) Offset(s.x - dir.x * 46f, s.y - dir.y * 46f)
                        else Offset(s.x + dir.x * 48f, s.y + dir.y * 48f)
                        // The label gets its own Slot at the label position, so fromDot flies it
                        // out of the dot along with the bubbles. zIndex 3 keeps it above the
                        // bubbles, which use 1 or 2.
                        Box(Modifier.anchorAt(lp.x, lp.y).fromDot(Slot(s.id, lp.x, lp.y), l.dot, recep).zIndex(3f)) {
                            LabelPill(modeById(s.id).shortTitle(), anchored = hot == s.id)
                        }
                    }
                }
            }

            // ------------------------------------------------------------ 2 BUBBLE
            SwitcherStyle.BUBBLE -> {
                // Only the hot bubble is resting in this style, so only it shows its name pill.
                // The preview bubble is composed after the loop so it draws above them, on the
                // side given by l.left, with its top 20dp above topDp.
                for (s in l.slots) {
                    Bubble(s, l.dot, recep, anchored = hot == s.id, baseDia = 44.dp, resting = hot == s.id)
                }
                // The bubble style's own preview, above the bubbles.
                PreviewBubble(hot, thumbs, l.left, state.topDp - 20f)
            }

            // --------------------------------------------------------------- 3 STACK
            SwitcherStyle.STACK -> {
                for (s in l.slots) {
                    val hot2 = hot == s.id
                    // Rows are mirrored by l.left, so circles stay on the side where the dot is
                    // docked.
                    StackRow(s, l.dot, recep, hot2, l.left)
                }
            }

            // --------------------------------------------------------------- 4 DECK
            SwitcherStyle.DECK -> {
                // Every card shows its mode's thumbnail.
                for ((i, s) in l.slots.withIndex()) {
                    // z counts down from the slot count, so the first slot's card lies on top:
                    // four slots get 4, 3, 2 and 1. DeckCard raises the hot card to 50 regardless.
                    DeckCard(s, l.dot, recep, hot == s.id, thumbs[s.id], z = l.slots.size - i)
                }
            }

            // ---------------------------------------------------------------- 5 EDGE
            SwitcherStyle.EDGE -> Edge(state, l, recep)

            // --------------------------------------------------------------- 6 ORBIT
            SwitcherStyle.ORBIT -> Orbit(state, l, recep)

            // ------------------------------------------------------------- 7 CLASSIC
            SwitcherStyle.CLASSIC -> { /* nothing drawn */ }
        }

        // The dot itself, drawn at the layout's dot.
        if (l.style != SwitcherStyle.ORBIT) DotCopy(l.dot, hot, state.dotRadiusDp)

        // Names the aimed-at mode while previewing.
        if (preview && hot != null) {
            // The name line shows whenever preview is on and a mode is hot, even when that mode
            // has no thumbnail to show.
            val name = modeById(hot).title + " \u00b7 lift to open"
            // Centred horizontally at half the layout width and 40dp above topDp, in the action
            // colour so it reads over the scrim.
            Text(name, fontWeight = FontWeight.SemiBold,
                color = tokens.onAction,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.anchorAt(l.width / 2f, state.topDp - 40f)
                    .clip(RoundedCornerShape(50))
                    .background(tokens.action)
                    .padding(horizontal = 14.dp, vertical = 6.dp))
        }

        // Cancel hint, shown while the pointer sits in the cancel zone.
        val inCancel = state.moved && hot == null && l.inCancelZone(state.pointer, state.start)
        // The hint needs a started move, no hot mode, and the pointer inside the layout's cancel
        // zone. ORBIT puts it 64dp below the orbit centre. Other styles put it 64dp above the dot,
        // with x clamped to 70..width-70 so a dot near the screen edge still keeps the pill on
        // screen; e.g. dot.x 20 on a 400dp layout gives 70.
        val at = if (l.style == SwitcherStyle.ORBIT) Offset(l.orbitCentre.x, l.orbitCentre.y + 64f)
        else Offset(l.dot.x.coerceIn(70f, l.width - 70f), l.dot.y - 64f)
        AnimatedVisibility(inCancel, enter = fadeIn(), exit = fadeOut(),
            modifier = Modifier.anchorAt(at.x, at.y)) {
            Text("Cancel", color = tokens.onAction, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(tokens.text)
                    .padding(horizontal = 12.dp, vertical = 5.dp))
        }
    }
}

/**
 * Measured sizes are converted from pixels to dp by the current density, e.g. 1080px at density
 * 2.625 gives about 411.4dp. The origin stays in root pixels, matching the dot centre stored by
 * modeDot.
 */
private fun updateOverlayGeometry(state: SwitcherState, density: Density, coordinates: LayoutCoordinates) {
    state.overlayOriginRoot = coordinates.positionInRoot()
    state.density = density.density
    state.overlayWidthDp = coordinates.size.width / density.density
    state.overlayHeightDp = coordinates.size.height / density.density
}

/** The crossfaded mode preview. */
@Composable
private fun AnimatedVisibilityScope.OverlayPreview(
    preview: String?,
    previews: Map<String, ImageBitmap>,
) {
    // Crossfade keys on the id, so moving from one mode to another fades the old preview out while
    // the new one fades in. A null target fades to nothing.
    Crossfade(
        targetState = preview,
        animationSpec = MotionSpecs.fastEffects(),
        label = "preview",
    ) { id ->
        // Nothing is drawn while no mode is previewed.
        if (id != null) {
            // ModePreview falls back to a full-size placeholder when the map has no bitmap for the
            // id.
            ModePreview(
                id,
                previews[id],
                Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Clamps into 0..1, the range a layer alpha takes, so an overshooting spring value such as 1.04
 * becomes 1.
 */
private fun applyOverlayAlpha(alpha: Animatable<Float, *>, layer: GraphicsLayerScope) {
    layer.alpha = alpha.value.coerceIn(0f, 1f)
}

/**
 * Unlike the helpers around it, this returns the raw value, so an overshoot above 1 passes through
 * unclamped.
 */
private fun animatedAlpha(alpha: Animatable<Float, *>): Float = alpha.value

/**
 * Same clamping as applyOverlayAlpha, applied to the preview's layer.
 */
private fun applyPreviewAlpha(alpha: Animatable<Float, *>, layer: GraphicsLayerScope) {
    layer.alpha = alpha.value.coerceIn(0f, 1f)
}

/** Faint arcs through the slots of each ring, centred on the dot. */
private fun DrawScope.drawSlotArcs(layout: SwitcherLayout, density: Float, byRing: Map<Int, List<Slot>>) {
    // The dot, held in dp, is scaled into pixels to give every arc's centre.
    val origin = layout.dot * density
    for (ring in byRing.values) {
        // Angles come from atan2 in degrees with y growing downward, matching drawArc's clockwise
        // measure from the positive x axis. A slot straight above the dot gives -90.
        val degrees = ring.map {
            Math.toDegrees(atan2((it.y - layout.dot.y).toDouble(), (it.x - layout.dot.x).toDouble())).toFloat()
        }
        // Each ring's radius is taken from its first slot, so the arc passes through the other
        // slots only when they sit at about the same distance.
        val r = Offset(ring[0].x - layout.dot.x, ring[0].y - layout.dot.y).getDistance() * density
        // The sweep covers the ring's angular span plus 9 degrees on either side: angles -120 and
        // -60 give a start of -129 and a sweep of 78.
        drawArc(
            Color.White.copy(alpha = 0.16f), degrees.min() - 9f, degrees.max() - degrees.min() + 18f,
            useCenter = false,
            topLeft = Offset(origin.x - r, origin.y - r),
            size = Size(r * 2f, r * 2f),
            style = Stroke(width = 1.5f * density, cap = StrokeCap.Round),
        )
    }
}

/** Pill hint telling the user that lifting cancels. */
@Composable
private fun AnimatedVisibilityScope.CancelHint(tokens: MomentumTokens) {
    // The text passes through tr before display and sits in a surface-coloured pill.
    Text(
        tr("Lift to cancel"),
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(tokens.surface)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = tokens.text,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** The translucent circle that follows the pointer. */
@Composable
private fun TouchSpot(state: SwitcherState) {
    // zIndex 100 lifts the spot above every other child of the overlay box.
    Box(Modifier.fillMaxSize().zIndex(100f).graphicsLayer { }) {
        Box(
            modifier = Modifier
                .anchorAt(0f, 0f)
                .graphicsLayer {
                    // The spot is centred on the origin and moved only by layer translation, so
                    // following the pointer redraws the layer without relayout. The pointer is
                    // held in dp, hence the multiply by density.
                    translationX = state.pointer.x * density
                    translationY = state.pointer.y * density
                }
                .size(42.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.22f))
                .border(2.dp, Color.White.copy(alpha = 0.8f), CircleShape),
        )
    }
}

/** Slots start at the dot and expand and fade into place. */
private fun Modifier.fromDot(slot: Slot, dot: Offset, progress: () -> Float): Modifier = graphicsLayer {
    // Example: at t = 0 the child sits back on the dot at 30 percent scale and invisible; at 0.5
    // it is halfway, at 0.65 scale and half alpha; at 1 it is on its slot at full size. An
    // overshoot above 1 carries it slightly past its slot and above full size, while alpha stays
    // clamped.
    val t = progress()
    translationX = (dot.x - slot.x) * (1f - t) * density
    translationY = (dot.y - slot.y) * (1f - t) * density
    scaleX = 0.3f + 0.7f * t
    scaleY = 0.3f + 0.7f * t
    alpha = t.coerceIn(0f, 1f)
}

/**
 * Scale for a selected mode circle, e.g. a 52dp circle is drawn at about 62.4dp.
 */
private const val HOT_GAIN = 1.2f

@Composable
private fun ModeCircle(id: String, open: Boolean, baseDia: Dp) {
    val tokens = Momentum.tokens
    val grow by
        animateFloatAsState(
            targetValue = if (open) HOT_GAIN else 1f,
            animationSpec = MotionSpecs.fastSpatial(),
            label = "hot",
        )
    // The scale is applied in a layer before size, so the circle grows visually without changing
    // its measured size or shifting its neighbours. It also does not move its anchored centre.
    Box(
        modifier =
            Modifier.graphicsLayer {
                    scaleX = grow
                    scaleY = grow
                }
                .size(baseDia)
                // Selected: a soft halo ring around the accent disc.
                .then(
                    if (open) {
                        Modifier.border(6.dp, tokens.action.copy(alpha = 0.28f), CircleShape)
                    } else Modifier
                )
                .clip(CircleShape)
                .background(if (open) tokens.action else tokens.surface)
                // A faint rim when not selected; transparent when selected.
                .border(
                    1.dp,
                    if (open) Color.Transparent else tokens.border.copy(alpha = 0.35f),
                    CircleShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 44 percent of the diameter, about 22.9dp for a 52dp circle, and is tinted to
        // contrast with the fill.
        RoleIcon(
            id,
            null,
            selected = open,
            tint = if (open) tokens.onAction else tokens.text,
            size = baseDia * 0.44f,
        )
    }
}

@Composable
private fun LabelPill(text: String, anchored: Boolean, resting: Boolean = false) {
    val tokens = Momentum.tokens
    // anchored switches the fill to the action colour and the text to onAction. resting widens the
    // padding and uses the larger label style.
    Text(
        text = text,
        modifier =
            Modifier.clip(RoundedCornerShape(50))
                .background(if (anchored) tokens.action else tokens.surface)
                .padding(horizontal = if (resting) 12.dp else 8.dp, vertical = if (resting) 5.dp else 2.dp),
        color = if (anchored) tokens.onAction else tokens.text,
        style = if (resting) MaterialTheme.typography.labelLarge else MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * One tray bubble: the circle, then its label pill when [resting] (otherwise a
 * spacer), the circle's centre anchored at the slot's position. The opened
 * circle sits above the others and shows a halo.
 */
@Composable
private fun Bubble(s: Slot, dot: Offset, appear: () -> Float, anchored: Boolean, baseDia: Dp, resting: Boolean) {
    // half is half the circle's diameter, measured from the column top. The anchor therefore puts
    // the circle's centre, not the column's centre, on the slot, and the label or spacer hangs
    // below it; 44dp gives 22dp.
    val half = baseDia / 2
    Column(
        modifier = Modifier.anchorAt(s.x, s.y) { w, _ -> IntOffset(w / 2, half.roundToPx()) }
            .fromDot(s, dot, appear).zIndex(if (anchored) 2f else 1f),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // anchored drives the circle's selected look, including its grow to HOT_GAIN.
        ModeCircle(s.id, anchored, baseDia)
        // When not resting, an 18dp spacer stands in for the label.
        if (resting) LabelPill(modeById(s.id).shortTitle(), anchored)
        else Spacer(Modifier.height(18.dp))
    }
}

/**
 * One label + circle cell, mirrored by [left]. The 26dp offset of the anchor keeps the
 * circle's center on the slot position; the label sits beside the circle plus the gap,
 * and nudges 6dp away from the circle when selected.
 */
@Composable
private fun StackRow(
    slot: Slot,
    dot: Offset,
    appear: () -> Float,
    hot: Boolean,
    left: Boolean,
) {
    // Label nudge in dp, animated from 0 to 6 while the row is hot.
    val hotF by animateFloatAsState(
        targetValue = if (hot) 6f else 0f,
        animationSpec = MotionSpecs.fastSpatial(),
        label = "nudge",
    )
    // The anchor is the circle's centre: 26dp is half the 52dp circle, measured from the start
    // edge for left rows and from the end edge otherwise, and mh / 2 centres it vertically.
    Row(
        modifier = Modifier
            .anchorAt(slot.x, slot.y) { mw, mh ->
                IntOffset(
                    if (left) 26.dp.roundToPx() // circle center sits on the anchor
                    else mw - 26.dp.roundToPx(),
                    mh / 2,
                )
            }
            .fromDot(slot, dot, appear),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        @Composable
        fun Lbl() = Box(Modifier.graphicsLayer {
            // Positive translation moves a left row's label right, away from the circle before it;
            // right rows negate it, so the label moves left.
            translationX = (if (left) hotF else -hotF) * density
        }) {
            // Long titles fall back to the short form.
            val title = modeById(slot.id).title
            // Titles longer than 18 characters switch to shortTitle, e.g. a 25-character title
            // shows its short form, while a 10-character one shows in full.
            LabelPill(
                if (title.length > 18) modeById(slot.id).shortTitle()
                else title,
                anchored = hot,
            )
        }
        // Left rows place the circle first and the label after it; right rows reverse this, so the
        // circle stays on the docked side.
        if (!left) Lbl()
        ModeCircle(slot.id, hot, 52.dp)
        if (left) Lbl()
    }
}

// One mode's card in the deck: it rises, straightens and grows while hot, and shows the mode's thumbnail.
@Composable
private fun DeckCard(
    slot: Slot,
    dot: Offset,
    appear: () -> Float,
    hot: Boolean,
    thumb: ImageBitmap?,
    z: Int,
) {
    val t = Momentum.tokens
    // lift runs from 0 to 1 while the card is hot and drives its tilt, rise and growth together.
    val lift by animateFloatAsState(if (hot) 1f else 0f, MotionSpecs.fastSpatial(), label = "lift")
    val mode = modeById(slot.id)

    // zIndex 50 lifts the hot card above the rest of any deck of fewer than 50 cards.
    Column(
        Modifier
            .anchorAt(slot.x, slot.y)
            .zIndex(if (hot) 50f else z.toFloat())
            .fromDot(slot, dot, appear)
            .graphicsLayer {
                // The tilt fades to 20 percent of the slot's angle when fully lifted, e.g. 10
                // degrees becomes 2. The card also rises 40dp and grows by 12 percent.
                rotationZ = slot.angle * (1f - 0.8f * lift)
                translationY = -40.dp.toPx() * lift
                val s = 1f + 0.12f * lift
                scaleX = s; scaleY = s
            }
            .size(92.dp, 148.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(t.surface)
            .border(if (hot) 2.dp else 1.dp,
                if (hot) t.action else t.border.copy(alpha = 0.35f),
                RoundedCornerShape(16.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Header row: icon plus short title, held to one unwrapped line at 11sp and clipped if too
        // wide.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            RoleIcon(slot.id, null, tint = t.text, size = 13.dp)
            Text(mode.shortTitle(), color = t.text, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Clip,
                softWrap = false)
        }
        // The thumbnail area takes whatever height is left inside the 148dp card after the header
        // and spacing.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(t.bg)
        ) {
            // The small placeholder stands in when the mode has no thumbnail.
            Thumb(slot.id, thumb, true)
        }
    }
}

// Draws the edge of the switcher: one pill per slot, and the pill for the hot
// mode that follows the pointer. It uses these members declared elsewhere in the file:
//   fun SpaceMode.shortTitle(): String
//   fun Modifier.anchorAt(x: Float, y: Float, anchor: Density.(Int, Int) -> IntOffset): Modifier
//   fun Modifier.fromDot(s: Slot, dot: Offset, appear: () -> Float): Modifier
@Composable
private fun Edge(state: SwitcherState, layout: SwitcherLayout, appear: () -> Float) {
    val t = Momentum.tokens
    val hot = state.hot
    layout.slots.forEach { s ->
        val isHot = hot == s.id
        // Pills are anchored at their docked edge, the start when left and the end otherwise, and
        // centred vertically, so labels extend inward from the screen side. The anchor lambda is
        // remembered per layout.
        Row(
            Modifier
                .anchorAt(s.x, s.y, remember(layout) { { _: Density, cw: Int, ch: Int -> IntOffset(if (layout.left) 0 else cw, ch / 2) } })
                .fromDot(s, layout.dot, appear)
                .graphicsLayer {
                    val p = state.pointer.y
                    // Slots near the pointer grow, until the pointer drops back onto the dot.
                    val hit = if (p <= layout.dot.y - 40f) (1f - abs(s.y - p) / 74f).coerceAtLeast(0f) else 0f
                    val sc = 1f + 0.42f * hit * hit
                    // The transform origin sits on the docked edge, so that edge stays fixed while
                    // the pill scales inward.
                    scaleX = sc; scaleY = sc; transformOrigin = TransformOrigin(if (layout.left) 0f else 1f, 0.5f)
                }
                .clip(RoundedCornerShape(50))
                .background(if (isHot) t.action else t.surface)
                .padding(start = 7.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoleIcon(s.id, null, selected = isHot, tint = if (isHot) t.onAction else t.text, size = 15.dp)
            Text(modeById(s.id).shortTitle(), color = if (isHot) t.onAction else t.text,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1)
        }
    }
    // Name pill that follows the pointer.
    if (hot != null) {
        val mode = modeById(hot)
        // The name pill follows the pointer vertically but is held between 24dp below edgeTop and
        // 100dp above the dot.
        val y = state.pointer.y.coerceIn(layout.edgeTop + 24f, layout.dot.y - 100f)
        // Its docked edge sits 172dp in from the screen side the switcher uses, so it clears the
        // slot pills.
        val px = if (layout.left) 172f else layout.width - 172f
        Row(
            Modifier
                .anchorAt(px, y, remember(layout) { { _: Density, cw: Int, ch: Int -> IntOffset(if (layout.left) 0 else cw, ch / 2) } })
                .clip(RoundedCornerShape(18.dp))
                .background(t.surface)
                .padding(start = 10.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(t.action), contentAlignment = Alignment.Center) {
                RoleIcon(hot, null, selected = true, tint = t.onAction, size = 20.dp)
            }
            // Long titles over 18 characters fall back to shortTitle here too.
            Text(if (mode.title.length > 18) mode.shortTitle() else mode.title,
                color = t.text, fontWeight = FontWeight.Bold, maxLines = 1,
                style = MaterialTheme.typography.titleLarge)
        }
    }
}

/** Orbit ring around the layout's centre with slot bubbles and a knob that follows the drag. */
@Composable
private fun Orbit(state: SwitcherState, layout: SwitcherLayout, appear: () -> Float) {
    val t = Momentum.tokens
    val oc = layout.orbitCentre
    val hotId = state.hot
    // The canvas fades with the appearance progress, clamped into 0..1.
    Canvas(
        Modifier.fillMaxSize().graphicsLayer { alpha = appear().coerceIn(0f, 1f) },
    ) {
        // Ring radius in dp; the inner disc is 55 percent of it, about 64.9dp.
        val ringR = 118f
        val centre = Offset(oc.x.dp.toPx(), oc.y.dp.toPx())
        drawCircle(t.bg.copy(alpha = .5f), (.55f * ringR).dp.toPx(), centre)
        // Dashed at 10px on and 10px off, since dash intervals are given in pixels.
        drawCircle(t.text.copy(alpha = .22f), ringR.dp.toPx(), centre,
            style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))))
        // Pointer from the centre toward the hot slot, 86dp long.
        val hot = layout.slots.firstOrNull { it.id == hotId }
        if (hot != null) {
            val to = Offset(hot.x.dp.toPx(), hot.y.dp.toPx())
            // The vector to the hot slot is rescaled to exactly 86dp, whatever the slot's distance
            // from the centre.
            val dir = (to - centre).let { it * (86.dp.toPx() / it.getDistance()) }
            // The gradient runs from transparent at the centre to the action colour at the tip.
            drawLine(
                Brush.linearGradient(listOf(Color.Transparent, t.action), centre, centre + dir),
                centre, centre + dir, strokeWidth = 4.dp.toPx(),
            )
        }
    }
    // Orbit bubbles fly out from the orbit centre rather than the dot. All of them are resting, so
    // every bubble shows its name pill.
    layout.slots.forEach { Bubble(it, Offset(oc.x, oc.y), appear, hotId == it.id, 52.dp, true) }
    // The knob is wrapped in a Slot at the orbit centre, so fromDot flies it from the dot to the
    // centre like any slot.
    val knob = Slot("knob", oc.x, oc.y)
    Box(
        Modifier.anchorAt(oc.x, oc.y).fromDot(knob, layout.dot, appear),
        contentAlignment = Alignment.Center,
    ) {
        GlassSurface(Modifier.size(68.dp), CircleShape, elevation = 6.dp) {}
        Box(
            Modifier
                .graphicsLayer {
                    // Follow the drag offset, clamped to 42dp from the start point.
                    val gx = state.pointer.x - state.start.x; val gy = state.pointer.y - state.start.y
                    // The drag offset is clamped to 42dp: a drag of (60, 80) has length 100, so
                    // scaleK is 0.42 and the knob moves (25.2, 33.6). Drags of 42dp or less pass
                    // unchanged.
                    val len = hypot(gx, gy); val scaleK = if (len > 42f) 42f / len else 1f
                    translationX = gx * scaleK * density; translationY = gy * scaleK * density
                }
                .size(32.dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(Color(0xFFD7C9FF), t.action, Color(0xFF6740C5)))),
        )
    }
}

// Circular marker anchored at the dot position; its core grows and shows the role icon while an option is hot.
@Composable
private fun DotCopy(cursor: Offset, hotId: String?, dotRadius: Float) {
    val tokens = Momentum.tokens
    // Core diameter in dp: 24 while idle and 38 while a mode is hot.
    val coreTarget = if (hotId != null) 38f else 24f
    val core by animateFloatAsState(
        coreTarget, MotionSpecs.fastSpatial(),
        label = "core",
    )
    // The outer disc measures twice dotRadius in dp and is centred on cursor.
    Box(
        (
            Modifier
                .anchorAt(cursor.x, cursor.y)
                .size((2f * dotRadius).dp)
                .clip(CircleShape)
                .background(tokens.surface)
                .border(1.dp, tokens.border.copy(alpha = 0.40f), CircleShape)
        ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            (
                Modifier
                    .size(core.dp)
                    .clip(CircleShape)
                    .background(
                        if (hotId != null) Brush.linearGradient(listOf(tokens.action, tokens.action))
                        else Brush.radialGradient(
                            listOf(Color(0xFFD7C9FF), tokens.action, Color(0xFF6740C5)),
                        ),
                    )
            ),
            contentAlignment = Alignment.Center,
        ) {
            if (hotId != null) {
                RoleIcon(hotId, null, selected = true, tint = tokens.onAction, size = 20.dp)
            }
        }
    }
}

// Bubble with the hot option's preview; the top padding never drops below 16 dp.
@Composable
private fun PreviewBubble(
    hotId: String?, previews: Map<String, ImageBitmap>,
    mirror: Boolean, optionHeight: Float,
) {
    val tokens = Momentum.tokens
    // A BUBBLE top of topDp - 20 with topDp 30 gives 10, raised to 16. Alignment follows mirror:
    // TopEnd when true.
    Box(
        (
            Modifier
                .fillMaxSize()
                .padding(
                    start = 16.dp,
                    top = optionHeight.coerceAtLeast(16f).dp,
                    end = 16.dp,
                )
        ),
        contentAlignment = if (mirror) Alignment.TopEnd else Alignment.TopStart,
    ) {
        // Entering fades in and scales up from 82 percent about a bottom corner chosen by mirror;
        // exiting fades out and shrinks to 90 percent.
        AnimatedVisibility(
            visible = hotId != null,
            enter = fadeIn(MotionSpecs.fastEffects()) +
                scaleIn(
                    MotionSpecs.fastSpatial(), initialScale = 0.82f,
                    transformOrigin = TransformOrigin(if (mirror) 0f else 1f, 1f),
                ),
            exit = fadeOut(MotionSpecs.fastEffects()) + scaleOut(targetScale = 0.9f),
        ) {
            Column(
                (
                    Modifier
                        .clip(MomentumShapes.lg)
                        .background(tokens.surface.copy(alpha = 0.94f))
                        .border(1.dp, tokens.border, MomentumShapes.lg)
                ),
            ) {
                // Without a bitmap only the caption shows; it holds the hot id with its first
                // letter upper-cased, or nothing when the id is null.
                val bitmap = previews[hotId]
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 188.dp, height = 118.dp)
                            .clip(MomentumShapes.sm),
                        contentScale = ContentScale.Crop,
                    )
                }
                Text(
                    hotId?.replaceFirstChar { it.uppercase() } ?: "",
                    style = MaterialTheme.typography.labelSmall,
                    color = tokens.text,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/**
 * The bitmap is cropped to fill and aligned to the top, so its top edge stays in view. Without a
 * bitmap, the placeholder is drawn at the requested size.
 */
@Composable private fun Thumb(id: String, bmp: ImageBitmap?, small: Boolean) {
    if (bmp != null)
        Image(
            bmp,
            null,
            Modifier.fillMaxSize(),
            Alignment.TopCenter,
            contentScale = ContentScale.Crop
        )
    else ModePlaceholder(id, small)
}

@Composable
private fun ModePreview(id: String, bmp: ImageBitmap?, modifier: Modifier) {
    // The theme background fills the box beneath either the cropped bitmap or the full-size
    // placeholder.
    Box(modifier.background(Momentum.tokens.bg)) {
        if (bmp != null) {
            Image(
                bmp,
                null,
                Modifier.fillMaxSize(),
                Alignment.TopCenter,
                contentScale = ContentScale.Crop
            )
        } else ModePlaceholder(id, small = false)
    }
}

@Composable
private fun ModePlaceholder(id: String, small: Boolean) {
    val tokens = Momentum.tokens
    val mode = modeById(id)
    // Small placeholders use tighter padding, spacing and a smaller icon tile, and show the short
    // title at 9sp. Only the large one shows the title, the subtitle and the translated no-preview
    // note.
    Column(
        Modifier
            .fillMaxSize()
            .padding(if (small) 6.dp else 32.dp), Arrangement.spacedBy(
            if (small) 6.dp else 12.dp,
            Alignment.CenterVertically
        ), Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(if (small) 34.dp else 96.dp)
                .clip(RoundedCornerShape(if (small) 11.dp else 30.dp))
                .background(tokens.selected.copy(.16f)), Alignment.Center
        ) {
            // Positional arguments: modifier, selected set to true, the selected tint, and an icon
            // size of 18dp or 44dp.
            RoleIcon(
                id,
                null,
                Modifier,
                true,
                tokens.selected,
                if (small) 18.dp else 44.dp
            )
        }
        if (!small) {
            Text(
                mode.title,
                color = tokens.text,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center
            )
            Text(
                mode.subtitle,
                color = tokens.muted,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            Text(
                "No preview yet. It opens fresh.".tr(),
                color = tokens.muted,
                style = MaterialTheme.typography.labelMedium
            )
        } else Text(
            mode.shortTitle(),
            color = tokens.muted,
            fontSize = 9.sp,
            maxLines = 1
        )
    }
}

// Shortens a count for display, e.g. 1500 -> "1.5k", 25000 -> "25k", 2000000 -> "2M".
fun compactCount(n: Int) = when {
    // More examples: 999 stays "999"; 9_999 formats as "10.0k" and drops ".0" to give "10k". From
    // 10_000 to 999_999 integer division truncates, so 25_900 gives "25k"; 1_500_000 gives "1.5M".
    // Negative numbers print unchanged.
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000f).replace(".0M", "M"); n >= 10_000 -> "${n / 1000}k"; n >= 1_000 -> "%.1fk".format(
    n / 1000f
).replace(
    ".0k",
    "k"
); else -> "$n"
}

// ReelActionsLayer: the reel's action buttons, fanned out above the switcher dot,
// plus the capsule that opens and closes them.
@Composable
fun ReelActionsLayer(state: SwitcherState, host: ReelActionsHost, visible: Boolean, left: Boolean, haptic: Boolean) {
    val t = Momentum.tokens
    val feedback = LocalHapticFeedback.current
    // The host's current action set; null means there is no reel to act on.
    val actions = host.current
    var open by remember { mutableStateOf(false) }
    // Keyed on the actions' key, so moving to another reel collapses the fan.
    LaunchedEffect(actions?.key) { open = false }
    // When hidden, without actions, or while the switcher is open, the fan collapses and nothing
    // is drawn, so the next appearance starts collapsed.
    if (!visible || actions == null || state.open) {
        open = false
        return
    }
    // While the fan is open, system back collapses it instead of leaving the screen.
    BackHandler(open) { open = false }
    val dot = state.dotDp
    // The capsule's centre sits 22dp above the top of the dot, e.g. dot.y 700 with radius 28 gives
    // 650.
    val expandUp = dot.y - state.dotRadiusDp - 22f
    // An overshooting spring with motion on, a snap without it, so morph may briefly exceed 1; the
    // scrim clamps it.
    val morph by animateFloatAsState(
        targetValue = if (open) 1f else 0f,
        animationSpec = if (LocalMotionAllowed.current) spring(dampingRatio = 0.62f, stiffness = 420f) else snap(),
        label = "reel",
    )

    Box(Modifier.fillMaxSize()) {
        // Scrim — only while open. Blocks the card beneath; a tap on it collapses.
        if (open) {
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = morph.coerceIn(0f, 1f) * 0.28f))
                    .pointerInput(Unit) { detectTapGestures { open = false } },
            )
        }

        // The fan stays composed while morph is above 0.01, so closing still animates the rows
        // back into the capsule.
        if (morph > 0.01f) {
            // Each entry pairs (icon, label, on) with (counter text, tap handler). The comment
            // entry exists only when onComment is set, and its counter is blank when the count is
            // null. Save and share never carry a counter, and the like counter is blank when
            // counts are hidden.
            val slots = buildList {
                add(Triple("like-tilted-right", if (actions.liked) "Liked" else "Like", actions.liked) to
                    ((if (actions.countHidden) "" else compactCount(actions.likes)) to actions.onLike))
                actions.onComment?.let { add(Triple("comment-momentum", "Comment", false) to (((actions.comments?.let { compactCount(it) }) ?: "") to it)) }
                add(Triple("save", if (actions.saved) "Saved" else "Save", actions.saved) to ("" to actions.onSave))
                add(Triple("share-momentum", "Share", false) to ("" to actions.onShare))
            }
            slots.forEachIndexed { i, pair ->
                val (meta, action) = pair
                val (icon, label, on) = meta
                val (counterLabel, onTap) = action
                // Rows stack upward 62dp apart, starting 58dp above the capsule. With expandUp
                // 650, like sits at 592, then 530, 468 and 406 when all four are present.
                val targetY = expandUp - 58f - i * 62f
                // The Slot records the row's final position, so fromDot can fly the row out of the
                // capsule at (dot.x, expandUp), driven by morph.
                val slot = Slot(icon, dot.x, targetY)
                Row(
                    Modifier.anchorAt(dot.x, targetY) { w, h ->
                        // Keep the icon over the dot; the labels extend away from the docked side.
                        val half = 26.dp.roundToPx()
                        // Half of the 52dp icon, measured from the start for left and from the end
                        // otherwise.
                        IntOffset(if (left) half else w - half, h / 2)
                    }.fromDot(slot, Offset(dot.x, expandUp)) { morph }
                        .semantics(mergeDescendants = true) { contentDescription = if (counterLabel.isBlank()) label else "$label $counterLabel" }
                        .pointerInput(onTap) {
                            // The row takes the whole tap: it confirms with haptics when enabled,
                            // runs the action, then collapses the fan.
                            detectTapGestures {
                                if (haptic) feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                                onTap()
                                open = false
                            }
                        },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Label and optional counter are emitted straight into the Row, so they sit
                    // beside the icon with the row's 10dp spacing.
                    val caption = @Composable {
                        Text(label, color = Momentum.tokens.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        if (counterLabel.isNotBlank()) Text(counterLabel, color = Momentum.tokens.text, fontSize = 12.sp)
                    }
                    // Labels sit on the inner side of the icon.
                    if (!left) caption()
                    // The sprite itself is not interactive; the row takes the taps.
                    Box(
                        Modifier.size(52.dp).clip(CircleShape)
                            .background(if (on) t.action else t.surface)
                            .border(1.dp, t.border.copy(alpha = 0.35f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // confirmedPop receives the on state, and the icon fill and tint follow it
                        // too.
                        RoleIcon(icon, null, Modifier.confirmedPop(on), on, if (on) t.onAction else t.text, 24.dp)
                    }
                    if (left) caption()
                }
            }
        }

        // The capsule. Tap toggles the actions; a long press fires Like.
        GlassSurface(
            Modifier.anchorAt(dot.x, expandUp).widthIn(min = 52.dp).height(30.dp)
                .semantics {
                    // Announced as Like or Liked, with an Expanded or Collapsed state.
                    contentDescription = if (actions.liked) "Liked" else "Like"
                    stateDescription = if (open) "Expanded" else "Collapsed"
                }
                .pointerInput(actions.key) {
                    // Restarted whenever actions.key changes. The long press reads host.current at
                    // press time rather than the captured actions, so it likes whatever reel is
                    // current then, and does nothing when that value is null.
                    detectTapGestures(
                        onLongPress = {
                            if (haptic) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            host.current?.onLike?.invoke()
                        },
                        onTap = {
                            if (haptic) feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                            open = !open
                        },
                    )
                },
            RoundedCornerShape(50),
            8.dp,
        ) {
            Row(
                Modifier.align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                RoleIcon("like-tilted-right", null, Modifier.confirmedPop(actions.liked), actions.liked, t.text, 15.dp)
                // With counts hidden, the capsule shows only the heart.
                if (!actions.countHidden) Text(compactCount(actions.likes), color = t.text, fontSize = 12.sp)
            }
        }
    }
}

/** Whether the like / comment / save / share actions are shown. */
private fun isRevealed(state: MutableState<Boolean>): Boolean = state.value

private fun setRevealed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun hideRevealed(state: MutableState<Boolean>) {
    setRevealed(state, false)
}

/** Anchor 26dp in from the start or end edge, vertically centered. */
fun anchorOffset(atStart: Boolean, density: Density, width: Int, height: Int): IntOffset {
    // Example: a width of 300px at density 2 gives x = 52px from the start, or 248px when anchored
    // at the end.
    val x = with(density) { if (atStart) 26.dp.roundToPx() else width - 26.dp.roundToPx() }
    return IntOffset(x, height / 2)
}

private fun currentOffset(state: State<Float>): Float = state.value

private fun labelSemantics(
    detail: String,
    label: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.role = Role.Button
    // Joins label and detail with a comma, e.g. "Like, 1.5k"; a blank detail leaves just the
    // label.
    semantics.contentDescription = if (!detail.isBlank()) label + ", " + detail else label
}

@Composable
private fun labelPillContent(detail: String, label: String) {
    // A resting, not anchored pill whose detail follows a middle dot, e.g. "Like · 1.5k".
    LabelPill(if (!detail.isBlank()) label + " \u00b7 " + detail else label, false, true)
}

/**
 * Flips the flag and returns true, the value an accessibility handler returns to report that it
 * handled the action.
 */
private fun toggleRevealed(state: MutableState<Boolean>): Boolean {
    setRevealed(state, !isRevealed(state))
    return true
}

/**
 * Runs the like callback and returns true so the accessibility action counts as handled.
 */
private fun triggerLike(actions: ReelActions): Boolean {
    actions.onLike()
    return true
}

private fun actionSemantics(
    actions: ReelActions,
    state: MutableState<Boolean>,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.role = Role.Button
    semantics.contentDescription = "Reel actions"
    // With counts hidden only the liked state is spoken; otherwise 1500 likes while liked reads
    // "1.5k likes, liked".
    semantics.stateDescription =
        if (actions.countHidden) {
            if (actions.liked) "Liked" else "Not liked"
        } else {
            compactCount(actions.likes) + " likes" + (if (actions.liked) ", liked" else "")
        }
    // The default activation toggles the revealed flag rather than liking. Liking goes through the
    // custom action, whose label flips between Like and Unlike.
    semantics.onClick(label = "Show like, comment, save and share", action = {
        toggleRevealed(state)
    })
    semantics.customActions =
        listOf(
            CustomAccessibilityAction(if (actions.liked) "Unlike" else "Like", action = {
                triggerLike(actions)
            })
        )
}

@Composable
fun reelActionsGlassContent(
    actions: ReelActions,
    tokens: MomentumTokens,
    boxScope: BoxScope,
) {
    Row(
        modifier =
            with(boxScope) { Modifier.align(Alignment.Center) }
                .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleIcon(
            role = "like-tilted-right",
            tint =
                if (actions.liked) {
                    // A liked heart takes the selected colour; otherwise it uses the text colour.
                    tokens.selected
                } else {
                    tokens.text
                },
            size = 15.dp,
            modifier = Modifier.confirmedPop(actions.liked),
            selected = actions.liked,
            contentDescription = null,
        )
        if (!actions.countHidden) {
            Text(
                text = compactCount(actions.likes),
                color = tokens.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** A single heart that bursts at [at], growing, drifting up and fading. */
@Composable
fun HeartBurst(at: Offset?, key: Int, modifier: Modifier = Modifier) {
    val tk = Momentum.tokens
    // A null position draws nothing; this return comes before any remembered state is created.
    if (at == null) return
    // A new key creates a new Animatable and restarts the effect, so each burst plays from the
    // start.
    val anim = remember(key) { Animatable(0f) }
    val motionAllowed = LocalMotionAllowed.current
    LaunchedEffect(key) {
        anim.snapTo(0f)
        // A 720ms tween when motion is allowed; otherwise a snap straight to the end, where the
        // heart is fully faded.
        anim.animateTo(
            1f,
            if (motionAllowed) tween(720) else snap(),
        )
    }
    // Tilt in degrees derived from the key.
    val tilt = remember(key) { ((key * 37) % 30 - 15).toFloat() }
    // Tilt example: key 1 gives (37 % 30) - 15 = -8 degrees; any non-negative key yields -15..14.
    Box(
        modifier
            .layout { measurable, constraints ->
                val placeable = measurable.measure(Constraints())
                // Unlike anchorAt, at is used directly as pixels and only rounded, so the heart's
                // centre lands on that pixel position.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(
                        x = at.x.roundToInt() - placeable.width / 2,
                        y = at.y.roundToInt() - placeable.height / 2,
                    )
                }
            }
            .graphicsLayer {
                val p = anim.value
                // Pop: grow fast, then ease back down.
                val s = if (p < 0.25f) (p / 0.25f) * 1.25f else 1.25f - (p - 0.25f).coerceAtMost(0.15f)
                scaleX = s
                scaleY = s
                rotationZ = tilt
                // The upward drift starts at p 0.45 and reaches 60dp at p 1.
                translationY = -60.dp.toPx() * ((p - 0.45f).coerceAtLeast(0f) / 0.55f)
                // Fully opaque until p 0.6, then fading linearly to 0 at p 1, e.g. 0.8 gives 0.5.
                alpha = if (p < 0.6f) 1f else 1f - (p - 0.6f) / 0.4f
            },
        contentAlignment = Alignment.TopStart,
    ) {
        RoleIcon("like-tilted-right", null, selected = true, tint = tk.selected, size = 96.dp)
    }
}
