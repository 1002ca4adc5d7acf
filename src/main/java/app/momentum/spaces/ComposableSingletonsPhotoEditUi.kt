/*
 * Keeps three action labels, each translated through tr, that differ only in color and weight.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import app.momentum.design.tr

internal object ComposableSingletonsPhotoEditUi {
    /**
     * Alpha 0.8f leaves Reset dimmer than the solid white Cancel.
     */
    val resetLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Reset"), color = Color.White.copy(alpha = 0.8f))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Cancel"), color = Color.White)
    }

    /**
     * Done alone is SemiBold, with its own fixed color.
     */
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Done"), color = Color(4288515327), fontWeight = FontWeight.SemiBold)
    }
}
