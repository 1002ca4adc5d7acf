/*
 * Draws a grid of space-mode tiles with a rounded "blob" behind the selected one, which you can
 * drag across tiles to pick a mode. LiquidSpacesGrid records each tile's layout coordinates in a
 * map and tracks the pointer over the whole grid. It hit-tests the pointer against those
 * rectangles and animates the blob's center and size toward the matched tile. A tap on a tile
 * selects it at once. A press that then lands on a tile enters "liquid" mode, and the last tile
 * touched is chosen on release. tileRect turns a recorded tile into a rectangle in grid
 * coordinates, and LiquidTile draws one tile, enlarging its icon while it is the hot tile.
 */
package app.momentum.spaces

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.design.LocalMotionAllowed
import app.momentum.design.Momentum
import app.momentum.design.MotionSpecs
import app.momentum.design.RoleIcon

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

@Composable
fun LiquidSpacesGrid(
    current: String,
    scroll: ScrollState,
    viewport: () -> Rect,
    haptics: Boolean,
    onChoose: (String) -> Unit,
) {
    val tokens = Momentum.tokens
    val density = LocalDensity.current
    val motionAllowed = LocalMotionAllowed.current
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The pointerInput block is keyed on Unit, so it starts only once; these holders let it read
    // the latest callback and haptics flag instead of the values captured on first composition.
    val chooseState = rememberUpdatedState(onChoose)
    val hapticsState = rememberUpdatedState(haptics)
    // Mode id to tile coordinates, filled by each tile's onGloballyPositioned. It is a plain map
    // rather than Compose state, so writing to it does not trigger recomposition.
    val tileCells = remember { HashMap<String, LayoutCoordinates>() }
    val gridCell = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Id of the tile highlighted by the current interaction, or null; LiquidTile enlarges its icon
    // while it matches.
    val hot = remember { mutableStateOf<String?>(null) }
    // Becomes true once a still-pressed pointer event lands on a tile after the first down, and is
    // reset when that gesture ends.
    val liquid = remember { mutableStateOf(false) }
    // False until the blob has been placed once; the Canvas is not drawn before then.
    val settled = remember { mutableStateOf(false) }
    // Blob center and size, both in the grid Box's local coordinates, animated independently.
    val position = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val size = remember { Animatable(Size.Zero, Size.VectorConverter) }
    // followSpring (damping 0.62, stiffness 520) is the softer spring used while dragging, and
    // snapSpring (0.7, 700) is used for settling; with motion disabled both become snap(), so the
    // blob jumps.
    val followSpring: FiniteAnimationSpec<Offset> = if (motionAllowed) {
        spring(0.62f, 520f)
    } else {
        snap()
    }
    val snapSpring: FiniteAnimationSpec<Offset> = if (motionAllowed) {
        spring(0.7f, 700f)
    } else {
        snap()
    }

    // Wait one frame for the tiles to be laid out, then jump to the current tile the first time
    // and glide to it afterwards unless a drag is in progress.
    LaunchedEffect(current, gridCell.value) {
        // Suspends until the next frame, giving the tiles a chance to report their coordinates
        // before tileRect reads them.
        withFrameNanos { }
        // Clears any highlight left from an earlier interaction, but not while a liquid drag owns
        // it.
        if (!liquid.value) hot.value = null
        val target = gridCell.value?.let {
            tileRect(tileCells, gridCell, current)
        } ?: return@LaunchedEffect
        if (!settled.value) {
            position.snapTo(target.center)
            size.snapTo(target.size)
            settled.value = true
        } else if (!liquid.value) {
            // Position runs in a child coroutine so it animates together with size, which runs in
            // the effect body.
            launch { position.animateTo(target.center, snapSpring) }
            size.animateTo(target.size)
        }
    }

    BoxWithConstraints {
        // Column count, for example: font scale 1.6 gives 1 column whatever the width, and a 400
        // dp width at normal font scale gives 3.
        val columns = when {
            density.fontScale >= 1.5f -> 1
            maxWidth < 300.dp -> 2
            maxWidth <= 560.dp -> 3
            else -> 4
        }

        val drag = Modifier
            .onGloballyPositioned { gridCell.value = it }
            .pointerInput(Unit) {
                coroutineScope {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the grid track the press even if a tile
                        // or another handler has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Only the pointer that started the gesture is followed; if its change
                            // is missing from an event, tracking stops.
                            val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                            val layout = gridCell.value ?: break
                            val root = pointer.position
                            val gesture = pointer.pressed
                            // Read on every event, so the bounds reflect the current scroll and
                            // layout. The rectangle is widened by 32 dp on the left and right and
                            // 24 dp on the top and bottom.
                            val full = viewport()
                            val inflated = Rect(
                                full.left - 32.dp.toPx(),
                                full.top - 24.dp.toPx(),
                                full.right + 32.dp.toPx(),
                                full.bottom + 24.dp.toPx(),
                            )
                            // A release outside the widened viewport drops the highlight and ends
                            // the gesture without choosing anything.
                            if (!gesture && root !in inflated) {
                                hot.value = null
                                break
                            }
                            val pin = layout.localPositionOf(gridCell.value ?: layout, root)
                            // Modes are tested in getSpaceModes() order and the first tile containing
                            // the pointer wins. Modes with no recorded tile are skipped.
                            val candidate = getSpaceModes().firstNotNullOfOrNull { mode ->
                                val rect = layout.localBoundingBoxOf(
                                    tileCells[mode.id]?.takeIf { it.isAttached } ?: return@firstNotNullOfOrNull null,
                                    false,
                                )
                                if (pin !in rect) {
                                    return@firstNotNullOfOrNull null
                                }
                                mode to rect
                            }
                            val tile = candidate?.first
                            val rect = candidate?.second

                            when {
                                // Release without a drag, i.e. a tap: choose the tile under the
                                // finger immediately and move the blob onto it. A tap that lands
                                // on no tile just ends the loop.
                                !gesture && !liquid.value -> {
                                    if (tile == null || rect == null) break
                                    hot.value = tile.id
                                    if (hapticsState.value) {
                                        feedback.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                                    }
                                    launch {
                                        chooseState.value(tile.id)
                                        position.animateTo(rect.center, snapSpring)
                                        size.animateTo(rect.size)
                                    }
                                    break
                                }

                                // Release at the end of a liquid drag: the tile under the finger
                                // wins. If the finger is over no tile, the last hot tile is
                                // chosen, and if there is none, current is chosen again.
                                !gesture && liquid.value -> {
                                    if (tile != null && rect != null) {
                                        hot.value = tile.id
                                        launch {
                                            position.animateTo(rect.center, snapSpring)
                                            size.animateTo(rect.size)
                                        }
                                    }
                                    // hot.value here is either the tile just set above or the last
                                    // tile the drag passed over.
                                    chooseState.value(hot.value ?: current)
                                    break
                                }

                                else -> {
                                    // A pressed pointer that is over no tile ends tracking for
                                    // this gesture, unless a liquid drag is under way: then the
                                    // blob stays where it is and tracking goes on.
                                    if (tile == null || rect == null) {
                                        // In a do-while, continue jumps straight to the loop
                                        // condition, so this event is not consumed and the blob
                                        // keeps its last target.
                                        if (liquid.value) continue else break
                                    }
                                    // The first pressed event over a tile switches into liquid
                                    // mode with a threshold haptic; later events tick only when
                                    // the finger crosses into a different tile.
                                    if (!liquid.value) {
                                        liquid.value = true
                                        if (hapticsState.value) {
                                            feedback.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                                        }
                                    } else {
                                        if (hot.value != tile.id && hapticsState.value) {
                                            feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                        }
                                    }
                                    hot.value = tile.id
                                    // Each event starts a new animation toward the tile; animateTo
                                    // on an Animatable cancels the previous one, so the blob
                                    // follows the newest target.
                                    launch {
                                        position.animateTo(rect.center, followSpring)
                                        size.animateTo(rect.size)
                                    }
                                }

                            }

                            // Marks the tracked change consumed so other handlers that check
                            // consumption ignore it.
                            pointer.consume()
                        } while (event.changes.any { it.pressed })
                        // After a liquid drag, settles the blob on the hot tile. If that tile has
                        // no usable rectangle, the blob moves to the viewport center and shrinks
                        // to zero size.
                        if (liquid.value) {
                            liquid.value = false
                            val tile = hot.value
                            val rect = tile?.let { tileRect(tileCells, gridCell, it) }
                            launch {
                                if (rect == null) {
                                    position.animateTo(viewport().center, snapSpring)
                                } else {
                                    position.animateTo(rect.center, snapSpring)
                                }
                                size.animateTo(rect?.size ?: Size.Zero)
                            }
                        }
                    }
                }
            }

        Box(drag) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                getSpaceModes()
                    .filter { mode ->
                        // An empty local list means every mode is shown.
                        val ids = LocalModeList.ids.ifEmpty { getSpaceModes().map { it.id } }
                        // The current mode is always kept, even when the list leaves it out, so
                        // the blob always has a tile to rest on.
                        mode.id in ids || mode.id == current
                    }
                    .chunked(columns)
                    .forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { mode ->
                                val active = mode.id == current
                                val entering = hot.value == mode.id
                                LiquidTile(
                                    mode = mode,
                                    current = active,
                                    hot = entering,
                                    modifier = Modifier
                                        .weight(1f)
                                        .onGloballyPositioned { tileCells[mode.id] = it },
                                    onChoose = { chooseState.value(mode.id) },
                                )
                            }
                            // Pads short rows with weighted spacers so every tile keeps the same
                            // width. For example, 5 modes in 3 columns give a second row of 2
                            // tiles plus 1 spacer.
                            repeat(columns - row.size) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
            }
            // Before the first snap the blob sits at zero size and position, so nothing is drawn.
            if (!settled.value) {
                return@Box
            }
            // The Canvas is placed after the Column and matches the Box's size, so it draws over
            // the tiles; the translucent fills let the tiles show through.
            Canvas(Modifier.matchParentSize()) {
                // The blob stretches along its direction of travel.
                val speed = position.velocity
                // Velocity is in pixels per second. For example, 840 px/s horizontally gives
                // stretchX 0.2, so scaleX is 1.2 and scaleY is 1 − 0.09 = 0.91. Any speed of 924
                // px/s or more is capped at 0.22.
                val stretchX = (abs(speed.x) / 4200f).coerceAtMost(0.22f)
                val stretchY = (abs(speed.y) / 4200f).coerceAtMost(0.22f)
                val shape = size.value
                val center = position.value
                val radius = CornerRadius(26.dp.toPx())
                // The blob is tracked by its center, so its top-left corner is derived from the
                // center minus half the size.
                val top = Offset(
                    center.x - shape.width / 2f,
                    center.y - shape.height / 2f,
                )
                withTransform({
                    scale(
                        scaleX = 1f + stretchX - stretchY * 0.45f,
                        scaleY = 1f + stretchY - stretchX * 0.45f,
                        pivot = center,
                    )
                }) {
                    // Halo 4 px larger on each side with a matching larger corner radius; it grows
                    // more visible during a liquid drag.
                    drawRoundRect(
                        color = tokens.selected.copy(alpha = if (liquid.value) 0.16f else 0.1f),
                        topLeft = top - Offset(4f, 4f),
                        size = Size(shape.width + 8f, shape.height + 8f),
                        cornerRadius = CornerRadius(radius.x + 4f),
                    )
                    // The fill is a little stronger on a dark theme.
                    drawRoundRect(
                        color = tokens.selected.copy(alpha = if (tokens.isDark) 0.2f else 0.13f),
                        topLeft = top,
                        size = shape,
                        cornerRadius = radius,
                    )
                    // Outline drawn over the fill, with the same geometry and a 1.5 dp stroke.
                    drawRoundRect(
                        color = tokens.selected.copy(alpha = 0.55f),
                        topLeft = top,
                        size = shape,
                        cornerRadius = radius,
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            }
        }
    }
}

/**
 * Returns a mode's tile bounds in the grid's local coordinates, or null if the grid or the tile
 * has no recorded coordinates or either one is detached.
 */
internal fun tileRect(
    cells: HashMap<String, LayoutCoordinates>,
    cell: MutableState<LayoutCoordinates?>,
    mode: String,
): Rect? {
    val root = cell.value ?: return null
    val coords = cells[mode] ?: return null
    // localBoundingBoxOf is only valid between coordinates that are both attached, so a detached
    // tile yields null rather than a stale rectangle.
    return if (root.isAttached && coords.isAttached) {
        root.localBoundingBoxOf(coords, false)
    } else {
        null
    }
}

@Composable
private fun LiquidTile(
    mode: SpaceMode,
    current: Boolean,
    hot: Boolean,
    modifier: Modifier,
    onChoose: () -> Unit,
) {
    val tokens = Momentum.tokens
    // The icon grows to 1.16× while this tile is the hot one; the tile's layout size stays the
    // same because the scale is applied in graphicsLayer.
    val scale = animateFloatAsState(
        targetValue = if (hot) 1.16f else 1f,
        animationSpec = MotionSpecs.fastSpatial(),
        label = "tile",
    )
    // The icon is tinted when the tile is hot or current, but the title below takes the selected
    // color only while hot.
    val tint = animateColorAsState(
        targetValue = if (hot || current) tokens.selected else tokens.text,
        animationSpec = MotionSpecs.fastEffects(),
        label = "ink",
    )
    Column(
        modifier = modifier
            .heightIn(min = 96.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(tokens.bg)
            .semantics {
                role = Role.Button
                this.selected = current
                // Gives accessibility services a click action labelled with the mode title that
                // calls the same choose callback; returning true reports that the action was
                // handled.
                onClick(mode.title) {
                    onChoose()
                    true
                }
            }
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        RoleIcon(
            mode.id,
            null,
            Modifier.graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
            },
            hot || current,
            tint.value,
            28.dp,
        )
        Text(
            mode.title,
            color = if (hot) tokens.selected else tokens.text,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
