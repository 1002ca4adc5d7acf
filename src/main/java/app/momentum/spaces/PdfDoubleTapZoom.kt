/*
 * Installs a double-tap detector that reads and writes the shared page scale through
 * getPdfPagesScale and setPdfPagesScale.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap toggles [scale] between 1x and 2.5x. */
internal suspend fun PointerInputScope.doubleTapZoom(scale: MutableFloatState) {
    // Any scale above 1.2, such as 3.0 after pinching, resets to 1, while 1.1 zooms to 2.5.
    detectTapGestures(onDoubleTap = {
        setPdfPagesScale(scale, if (getPdfPagesScale(scale) > 1.2f) 1f else 2.5f)
    })
}
