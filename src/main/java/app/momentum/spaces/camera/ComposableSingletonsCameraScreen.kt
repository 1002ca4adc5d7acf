/*
 * Holds fixed composable lambdas that draw the camera screen's button labels, each a single Text
 * whose string goes through tr, with a RowScope receiver.
 */
package app.momentum.spaces.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.momentum.design.tr

// Button labels used by the camera screen.
object ComposableSingletonsCameraScreenKt {
    internal val openAndroidSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Open Android Settings"))
    }

    internal val allowCameraLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Allow camera"))
    }

    /**
     * Done is the only label here that sets a text color, using Accent.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Done"), color = Accent)
    }
}
