package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import app.momentum.design.IslandPill
import app.momentum.design.LocalMotionAllowed
import app.momentum.design.MotionSpecs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Records the entry's vertical offset and height in the dock's own coordinates.
internal fun dockEntryPositioned(
  positions: SnapshotStateMap<Any, Pair<Float, Float>>,
  entry: DockEntry,
  coordinates: LayoutCoordinates,
) {
  val offset = coordinates.positionInParent()
  val measure = offset.y to coordinates.size.height.toFloat()
  // Writes only on change, so unchanged layout passes never touch the map or wake up its readers.
  if (positions[entry.key] != measure) positions[entry.key] = measure
}

internal fun dockEntrySemantics(entry: DockEntry, selected: Boolean, props: SemanticsPropertyReceiver) {
  with(props) {
    contentDescription = entry.label
    if (entry.tab) stateDescription = if (selected) "Selected" else "Not selected"
  }
}

/** The liquid indicator gliding behind the current selection. */
@Composable
private fun SlidingPill(target: Pair<Float, Float>?, vertical: Boolean) {
  val density = LocalDensity.current
  val motionAllowed = LocalMotionAllowed.current
  val position = remember { Animatable(0f) }
  val size = remember { Animatable(0f) }
  var placed by remember { mutableStateOf(false) }
  val appearance by animateFloatAsState(
    targetValue = if (target != null) 1f else 0f,
    animationSpec = MotionSpecs.fastEffects(),
    label = "pillAlpha",
  )
  LaunchedEffect(target, motionAllowed) {
    // A null target keeps the last position while appearance fades the pill out.
    val goal = target ?: return@LaunchedEffect
    // The first placement snaps instead of sliding in from 0, and motion off always snaps.
    if (!placed || !motionAllowed) {
      position.snapTo(goal.first)
      size.snapTo(goal.second)
      placed = true
    } else {
      // A new target cancels both running animations together.
      coroutineScope {
        launch { position.animateTo(goal.first) }
        launch { size.animateTo(goal.second) }
      }
    }
  }
  val color = IslandPill.color()
  val sizeDp = with(density) { size.value.toDp() }
  // The lambda reads position.value only during layout, so the pill's offset can change every
  // animation frame without recomposing this function.
  val offset = remember(vertical, position) {
    { d: androidx.compose.ui.unit.Density ->
      if (vertical) IntOffset(0, position.value.roundToInt())
      else IntOffset(position.value.roundToInt(), 0)
    }
  }
  Box(
    modifier = Modifier
      .offset(offset)
      .then(
        if (vertical) Modifier.fillMaxWidth().height(sizeDp)
        else Modifier.width(sizeDp).height(IslandPill.height),
      )
      .graphicsLayer {
        val stretch = IslandPill.stretch(position.velocity)
        if (vertical) {
          scaleY = 1f + stretch
          // The pill squashes across the motion axis: with stretch 0.1 it scales to 1.1 along and
          // 0.972 across.
          scaleX = 1f - stretch * 0.28f
        } else {
          scaleX = 1f + stretch
          scaleY = 1f - stretch * 0.28f
        }
        // Stays invisible until the first snap, so the pill is never shown at offset 0 before its
        // real position is known.
        alpha = if (placed) appearance else 0f
      }
      .clip(RoundedCornerShape(50))
      .background(color),
  )
}
