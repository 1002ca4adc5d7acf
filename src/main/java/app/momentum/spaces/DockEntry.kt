package app.momentum.spaces

import androidx.compose.runtime.Composable

/** One Dock entry: a labelled icon with a click action. */
internal class DockEntry(
    val key: String,
    val label: String,
    val tab: Boolean,
    val gapBefore: Boolean = false,
    val onClick: () -> Unit,
    val icon: @Composable (Boolean) -> Unit,
)
