/*
 * Holds top-level composable lambdas that can be handed to slot parameters as ready-made content:
 * text labels, placeholders and titles passed through tr, a paused-video overlay, and icons drawn
 * with RoleIcon. The receiver type of each lambda decides where it fits. The ones with a RowScope
 * receiver fit row-scoped content slots such as button bodies, the one with an
 * AnimatedVisibilityScope receiver fits animated visibility content, and the ones with no receiver
 * fit plain slots. None of them holds state.
 */
package app.momentum.spaces

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.momentum.design.RoleIcon
import app.momentum.design.tr

@Suppress("unused")  
internal val searchPulsePlaceholder: @Composable () -> Unit = {
  Text(tr("Search Pulse"))
}

/**
 * The RowScope receiver only lets this be passed where row-scoped content is expected. The Text
 * inside does not use any row modifiers.
 */
@Suppress("unused")
internal val okButtonLabel: @Composable RowScope.() -> Unit = {
  Text(tr("OK"))
}

@Suppress("unused")
internal val whySeeingThisTitle: @Composable () -> Unit = {
  Text(tr("Why you're seeing this"))
}

@Suppress("unused")
internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
  Text(tr("Close"))
}

@Suppress("unused")
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
  Text(tr("Cancel"))
}

@Suppress("unused")
internal val notInterestedLabel: @Composable RowScope.() -> Unit = {
  Text(tr("Not interested"))
}

@Suppress("unused")
internal val whyAmISeeingThisLabel: @Composable RowScope.() -> Unit = {
  Text(tr("Why am I seeing this?"))
}

@Suppress("unused")
internal val reportPostLabel: @Composable RowScope.() -> Unit = {
  Text(tr("Report post"))
}

@Suppress("unused")
internal val quotePlaceholder: @Composable () -> Unit = {
  Text(tr("Quote with your thoughts"))
}

@Suppress("unused")
internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
  Text(tr("Try again"))
}

/**
 * The AnimatedVisibilityScope receiver lets this be used directly as AnimatedVisibility content,
 * so the overlay fades or slides with whatever transition the caller sets.
 */
@Suppress("unused")
internal val pausedOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
  Box(
    modifier = Modifier.size(72.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
    contentAlignment = Alignment.Center,
  ) {
    // The 40dp icon sits centred in the 72dp circle, which leaves a 16dp ring of dimmed background
    // on every side.
    Icon(
      Icons.Filled.PlayArrow,
      contentDescription = "Paused",
      modifier = Modifier.size(40.dp),
      tint = Color.White,
    )
  }
}

@Suppress("unused")  
internal val searchPeoplePlaceholder: @Composable () -> Unit = {
  Text(tr("Search people or #hashtags"))
}

@Suppress("unused")
internal val searchByNamePlaceholder: @Composable () -> Unit = {
  Text(tr("Search by name"))
}

@Suppress("unused")
internal val followButtonLabel: @Composable RowScope.() -> Unit = {
  Text(tr("Follow"))
}

@Suppress("unused")
internal val communityGuidelinesTitle: @Composable () -> Unit = {
  Text(tr("A good place to share"))
}

/**
 * The spacing puts a fixed 12dp gap between the two paragraphs. The second paragraph uses
 * bodySmall so it reads as secondary detail under the main rules.
 */
@Suppress("unused")
internal val communityGuidelinesText: @Composable () -> Unit = {
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text(
      tr("Be respectful. Share only content you have permission to use. No harassment, exploitation, hate, threats or sexual content involving children.")
    )
    Text(
      tr("Report unsafe posts from their menu. You can block people and delete your own posts. This is a small pilot with owner-reviewed reports; do not share sensitive personal information."),
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

@Suppress("unused")
internal val agreeButtonLabel: @Composable RowScope.() -> Unit = {
  Text(tr("I agree"))
}

@Suppress("unused")
internal val notNowButtonLabel: @Composable RowScope.() -> Unit = {
  Text(tr("Not now"))
}

/**
 * The white tint keeps the icon visible over story content, and closeStoriesIcon below uses the
 * same tint.
 */
@Suppress("unused")
internal val storyOptionsIcon: @Composable () -> Unit = {
  RoleIcon("more", "Story options", tint = Color.White)
}

@Suppress("unused")  
internal val closeStoriesIcon: @Composable () -> Unit = {
  RoleIcon("close", "Close stories", tint = Color.White)
}

/**
 * The 18dp size keeps this close icon smaller than the default, sized for an inline reply bar.
 */
@Suppress("unused")
internal val cancelReplyIcon: @Composable () -> Unit = {
  RoleIcon("close", "Reply to the post instead", size = 18.dp)
}
