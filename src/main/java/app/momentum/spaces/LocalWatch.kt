package app.momentum.spaces

import androidx.compose.runtime.staticCompositionLocalOf

/** The signed-in Watch model, provided by MainActivity; null where no provider is set. */
val LocalWatch = staticCompositionLocalOf<WatchViewModel?> { null }
