package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import app.momentum.design.Momentum

private const val DOCK_PREFS = "momentum-tablet"

/**
 * Tracks the available width for the pane the calling space will render into.
 */
val LocalPaneWidth = compositionLocalOf { Dp.Unspecified }

@Composable
fun TabletFrame(
    nav: TabletNav,
    modes: List<SpaceMode>,
    avatar: @Composable (Size: Dp) -> Unit,
    content: @Composable () -> Unit,
) {
    val t = Momentum.tokens
    val context = LocalContext.current
    val prefs = remember {
        context.getSharedPreferences(DOCK_PREFS, Context.MODE_PRIVATE)
    }
    // The saved fold state is read once, when this first composes, and defaults to unfolded.
    var folded by remember { mutableStateOf(prefs.getBoolean("dock-folded", false)) }
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // Below the expanded width the dock collapses whatever the saved choice is, but that choice is
    // kept and applies again once the screen is wide enough.
    val forcedFolded = screenWidth < Adaptive.EXPANDED.value
    // The dock is collapsed when the screen is too narrow or the user folded it.
    val collapsed = forcedFolded || folded
    Row(
        Modifier
            .fillMaxSize()
            .background(t.bg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Without chrome, no dock is drawn and the pane takes the full width.
        if (nav.chrome) {
            ModeDock(
                nav,
                modes,
                collapsed,
                !forcedFolded,
                {
                    folded = !folded
                    // The new state is persisted asynchronously so it survives restarts.
                    prefs.edit().putBoolean("dock-folded", folded).apply()
                },
                avatar,
            )
        }
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clipToBounds(),
        ) {
            // maxWidth is what remains after the dock, so spaces size themselves against their
            // pane rather than the whole screen.
            CompositionLocalProvider(LocalPaneWidth provides maxWidth) {
                content()
            }
        }
    }
}
