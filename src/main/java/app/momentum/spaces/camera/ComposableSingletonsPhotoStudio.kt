/*
 * Holds fixed composable lambdas for the photo studio's text-button labels, each drawing one
 * string passed through tr inside a RowScope receiver, with the text dialog getting its own Cancel
 * and Done values.
 */
package app.momentum.spaces.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.momentum.design.tr

// Text-button labels used by the photo studio.
object ComposableSingletonsPhotoStudioKt {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Cancel"), color = Color.White)
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Done"), color = Accent, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Reset and Clear drawing use white at 0.8 alpha, dimmer than the full-white Cancel.
     */
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Reset"), color = Color.White.copy(alpha = 0.8f))
    }

    internal val clearDrawingLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Clear drawing"), color = Color.White.copy(alpha = 0.8f))
    }

    /**
     * Same text and styling as cancelLabel, kept as a separate value for the text dialog.
     */
    internal val textDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Cancel"), color = Color.White)
    }

    internal val textDialogDoneLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Done"), color = Accent, fontWeight = FontWeight.SemiBold)
    }
}
