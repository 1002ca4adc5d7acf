/*
 * Renders a horizontal tab bar on a glass surface, with a pill-shaped indicator behind the
 * selected slot that the user can also drag sideways to change the selection. The compact flag
 * from the scroll state drives spring-animated padding, icon size and pill width. An Animatable
 * holds the pill's centre x in pixels. A LaunchedEffect springs it to the selected slot whenever
 * no drag is running, while a pointer-input loop moves it under the finger and reports slot
 * changes through onSelect. Items flagged action behave as buttons: they are never selected, and
 * they only dim the pill when a drag crosses them. The badges map gives per-id counts, shown as
 * capped chips and in the accessibility text.
 */
package app.momentum.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// Compact island bar: a glass surface with a spring-driven selection pill behind the item slots.
@Composable
fun CompactIsland(
    items: List<IslandItem>,
    selected: String,
    onSelect: (String) -> Unit,
    scroll: IslandScrollState,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 16.dp,
    slide: Boolean = true,
    haptics: Boolean = true,
    badges: Map<String, Int> = emptyMap(),
) {
    val tokens = Momentum.tokens
    val spatial = MotionSpecs.spatial<Dp>()

    val compact = scroll.compact
    val pad by animateDpAsState(
        if (compact) 2.dp else 6.dp,
        spatial, label = "pad",
    )
    val iconSize by animateDpAsState(
        if (compact) 22.dp else 24.dp, spatial, label = "icon",
    )
    val selectedItemWidth by animateDpAsState(
        if (compact) 60.dp else 72.dp, spatial,
        label = "indicatorW",
    )

    // This is -1 when the selected id matches no item or matches only an action item. The pill
    // then fades to alpha 0, and restingX falls back to slot 0.
    val selectedIndex = items.indexOfFirst { it.id == selected && !it.action }
    val indicatorAlpha by animateFloatAsState(
        targetValue = if (selectedIndex < 0) 0f else 1f,
        animationSpec = MotionSpecs.fastEffects(),
        label = "indicatorAlpha",
    )
    // When motion is not allowed, both the resting move and the drag-follow snap instead of
    // animating.
    val motionAllowed = LocalMotionAllowed.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The pointerInput block is keyed only on item count and slot width, so its gesture coroutine
    // can outlive many recompositions. These wrappers let it read the latest items, selection,
    // callback and haptics flag instead of the values captured when the loop started.
    val currentItems by rememberUpdatedState(items)
    val currentSelected by rememberUpdatedState(selected)
    val currentOnSelect by rememberUpdatedState(onSelect)
    val currentHaptics by rememberUpdatedState(haptics)

    val itemShape = RoundedCornerShape(percent = 50)
    GlassSurface(
        modifier = modifier
            .padding(horizontal = horizontalPadding)
            .widthIn(max = 560.dp)
            .fillMaxWidth(),
        shape = itemShape,
    ) {
        BoxWithConstraints(Modifier.padding(horizontal = 6.dp, vertical = pad)) {
            // Each slot gets an equal share of the width, matching the weight(1f) boxes in the
            // Row. For example, 300 px across 5 items gives 60 px slots for both the pill and the
            // drag index math.
            val itemWidth = maxWidth / items.size
            // The pill is capped at 8dp narrower than its slot. With 50dp slots and the compact
            // 60dp target, it comes out at 42dp.
            val indicatorWidth = minOf(selectedItemWidth, itemWidth - 8.dp)
            val itemWidthPx = constraints.maxWidth.toFloat() / items.size
            val indicatorWidthPx = with(LocalDensity.current) { indicatorWidth.toPx() }

            // This is the pill's centre x in pixels. The placed flag stays false until the first
            // snap, so the pill never visibly slides in from 0 on first layout.
            val indicatorX = remember { Animatable(0f) }
            var placed by remember { mutableStateOf(false) }
            var dragging by remember { mutableStateOf(false) }
            var dragIndex by remember { mutableIntStateOf(-1) }
            var actionHot by remember { mutableStateOf(false) }
            // This is the centre of the selected slot. For index 2 with 60 px slots, it is (2 +
            // 0.5) × 60 = 150.
            val restingX = (selectedIndex.coerceAtLeast(0) + 0.5f) * itemWidthPx

            // The effect reruns when the selection or width changes and when a drag ends, which
            // pulls the pill back from the finger to the selected slot. While a drag is running it
            // does nothing, so it does not fight the drag animation.
            LaunchedEffect(restingX, dragging) {
                if (!dragging) {
                    if (placed && motionAllowed) {
                        indicatorX.animateTo(restingX, IslandPill.spring())
                    } else {
                        indicatorX.snapTo(restingX)
                        placed = true
                    }
                }
            }

            // Sliding is only enabled with at least two items.
            val dragModifier = if (slide && items.size >= 2) {
                Modifier.pointerInput(items.size, itemWidthPx) {
                    awaitEachGesture {
                        // The Initial pass lets the bar see pointer events before the slot
                        // clickables below it do. Setting requireUnconsumed to false still accepts
                        // a down that a child has already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        val slop = viewConfiguration.touchSlop
                        var scrolling = false
                        var lastDragIndex = -1
                        // The loop runs until the tracked pointer lifts or disappears, or until
                        // the gesture is judged vertical.
                        while (true) {
                            val ev = awaitPointerEvent(PointerEventPass.Initial)
                            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                            if (!ch.pressed) {
                                // Consuming the release after a slide keeps the slot under the
                                // finger from also treating it as a tap.
                                if (scrolling) ch.consume()
                                break
                            }
                            val dx = ch.position.x - down.position.x
                            val dy = ch.position.y - down.position.y
                            if (!scrolling) {
                                // Horizontal wins only when dx beats both the slop and |dy|. With
                                // a slop of 8, dx 12 and dy 5 start a slide, while dx 3 and dy 10
                                // abandon the gesture so vertical scrolling can take it.
                                if (abs(dx) > slop && abs(dx) > abs(dy)) {
                                    scrolling = true
                                    dragging = true
                                } else if (abs(dy) > slop) {
                                    break
                                }
                            }
                            if (scrolling) {
                                // Each move is consumed so that parent scrollers and slot clicks
                                // ignore it.
                                ch.consume()
                                // The pill centre is kept at least half a slot from each edge.
                                // With a 300 px width and 60 px slots, it ranges from 30 to 270.
                                val px = ch.position.x.coerceIn(
                                    itemWidthPx / 2f,
                                    size.width - itemWidthPx / 2f,
                                )
                                // Every move launches a new animateTo. Animatable cancels the
                                // previous run each time, so the latest finger position wins.
                                scope.launch {
                                    if (motionAllowed) {
                                        indicatorX.animateTo(
                                            px,
                                            spring(dampingRatio = 0.62f, stiffness = 900f),
                                        )
                                    } else {
                                        indicatorX.snapTo(px)
                                    }
                                }
                                // The index uses the raw, unclamped position and is then clamped
                                // into range. An x of -10 truncates to 0; an x of 310 with 60 px
                                // slots gives 5, which becomes 4 for five items.
                                val index = (ch.position.x / itemWidthPx)
                                    .toInt()
                                    .coerceIn(0, currentItems.lastIndex)
                                // Work happens only when the finger enters a different slot, so
                                // the haptic tick and onSelect fire once per slot, not on every
                                // move. Over an action slot, only actionHot is set, which dims the
                                // pill without selecting anything.
                                if (index != lastDragIndex) {
                                    lastDragIndex = index
                                    dragIndex = index
                                    val item = currentItems[index]
                                    actionHot = item.action
                                    if (!item.action) {
                                        if (currentHaptics) {
                                            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                        }
                                        if (item.id != currentSelected) {
                                            currentOnSelect(item.id)
                                        }
                                    }
                                }
                            }
                        }
                        // Drag state is reset only if a slide actually began, since taps and
                        // vertical gestures never set it. Clearing dragging relaunches the resting
                        // effect.
                        if (scrolling) {
                            dragging = false
                            dragIndex = -1
                            actionHot = false
                        }
                    }
                }
            } else {
                Modifier
            }

            // The sliding selection pill, drawn behind the slots.
            Box(
                Modifier
                    .offset { IntOffset((indicatorX.value - indicatorWidthPx / 2f).roundToInt(), 0) }
                    .size(width = indicatorWidth, height = 48.dp)
                    .graphicsLayer {
                        // Velocity stretches the pill wide and flattens it by 28% of that amount.
                        // A stretch of 0.1 gives scaleX 1.1 and scaleY 0.972. During a drag, alpha
                        // is 0.45 over action slots and 1 over tabs. Otherwise the faded
                        // indicatorAlpha applies.
                        val stretch = IslandPill.stretch(indicatorX.velocity)
                        scaleX = 1f + stretch
                        scaleY = 1f - stretch * 0.28f
                        alpha = if (dragging) {
                            if (actionHot) 0.45f else 1f
                        } else {
                            indicatorAlpha
                        }
                    }
                    .clip(itemShape)
                    .background(IslandPill.color()),
            )

            // The drag modifier is attached to the whole Row, so a slide can start anywhere on the
            // bar. selectableGroup groups the tabs for accessibility.
            Row(
                Modifier.fillMaxWidth().selectableGroup().then(dragModifier),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the tab under the finger during a slide scales up, to 1.15. Action slots
                // never do.
                items.forEachIndexed { index, item ->
                    val isSelected = item.id == selected && !item.action
                    // Magnify the slot under the finger while sliding.
                    val hover by animateFloatAsState(
                        targetValue = if (dragging && dragIndex == index && !item.action) {
                            1.15f
                        } else {
                            1f
                        },
                        animationSpec = MotionSpecs.fastSpatial(),
                        label = "pop",
                    )
                    // Action items are plain buttons; the others are selectable tabs.
                    val slotShape = RoundedCornerShape(percent = 50)
                    // Both branches call onSelect with the item id, so the caller tells actions
                    // apart from tabs by their id alone.
                    val interaction = if (item.action) {
                        Modifier.clickable(
                            role = Role.Button,
                            onClickLabel = item.label,
                            onClick = { onSelect(item.id) },
                        )
                    } else {
                        Modifier.selectable(
                            selected = isSelected,
                            onClick = { onSelect(item.id) },
                            role = Role.Tab,
                        )
                    }
                    // weight(1f) keeps the slot widths equal to itemWidthPx, which the pill
                    // position and drag index both rely on.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(slotShape)
                            .then(interaction)
                            .semantics {
                                // A positive count is appended to the label, so "Inbox" with 3 is
                                // read as "Inbox, 3 new". Only tabs get a selected or not-selected
                                // state.
                                val count = badges[item.id] ?: 0
                                contentDescription = item.label +
                                    if (count > 0) ", $count new" else ""
                                if (!item.action) stateDescription =
                                    if (isSelected) "Selected" else "Not selected"
                            }
                            .graphicsLayer {
                                scaleX = hover
                                scaleY = hover
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Action icons are always drawn as selected, tinted with the action token
                        // and 16dp larger than tab icons.
                        if (item.action) {
                            RoleIcon(
                                role = item.role,
                                contentDescription = null,
                                selected = true,
                                tint = tokens.action,
                                size = iconSize + 16.dp,
                            )
                        } else {
                            RoleIcon(
                                role = item.role,
                                contentDescription = null,
                                modifier = Modifier.confirmedPop(isSelected),
                                selected = isSelected,
                                tint = if (isSelected) tokens.selected else tokens.text.copy(alpha = 0.86f),
                                size = iconSize,
                            )
                            // Zero or missing counts show no chip, and counts above 9 show "9+".
                            val count = badges[item.id] ?: 0
                            if (count > 0) {
                                // Badge chip offset to the icon's upper-right corner.
                                Box(
                                    Modifier
                                        .align(Alignment.Center)
                                        .offset(11.dp, (-10).dp)
                                        .height(18.dp)
                                        .widthIn(min = 18.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(tokens.error)
                                        .padding(horizontal = 4.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        if (count > 9) "9+" else count.toString(),
                                        color = Color.White,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
