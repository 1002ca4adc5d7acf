package app.momentum.spaces

import androidx.compose.runtime.staticCompositionLocalOf

/** How the Connect surfaces reach the ConnectViewModel; null when none is provided. */
val LocalConnect = staticCompositionLocalOf<ConnectViewModel?> { null }
