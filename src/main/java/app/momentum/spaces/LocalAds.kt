package app.momentum.spaces

import androidx.compose.runtime.staticCompositionLocalOf

/** The ads model, given only in editions that carry the ads demos. */
val LocalAds = staticCompositionLocalOf<AdsViewModel?> { null }
