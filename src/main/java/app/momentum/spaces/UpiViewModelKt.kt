/*
 * Composition local for the UPI view model; null unless a caller provides one.
 */
package app.momentum.spaces

import androidx.compose.runtime.staticCompositionLocalOf

val LocalUpi = staticCompositionLocalOf<UpiViewModel?> { null }
