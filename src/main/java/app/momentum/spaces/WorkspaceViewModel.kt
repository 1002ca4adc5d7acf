package app.momentum.spaces

import androidx.compose.runtime.staticCompositionLocalOf

/** The workspace view model provided to the screens; null until one is provided. */
val LocalWorkspace = staticCompositionLocalOf<WorkspaceViewModel?> { null }
