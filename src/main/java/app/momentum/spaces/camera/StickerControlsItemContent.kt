/*
 * Draws one cell of a lazy sticker grid from a list of sticker strings. The class is built with
 * the list and an add callback, and invoke draws the entry at the given index.
 */
package app.momentum.spaces.camera

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.momentum.design.tr

/**
 * The sticker grid's item content: a 48dp cell showing the sticker,
 * which adds it when clicked.
 */
internal class StickerControlsItemContent(
    private val items: List<String>,
    private val add: (String) -> Unit
) {
    /**
     * Called with the scope and index that the grid supplies for each cell. i must lie within
     * items, or items[i] throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val s = items[i]
        // tr receives the sticker as argument {0} for the click label, and the click passes the
        // same string to add, so the label and the action always name the same sticker.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(
                    onClickLabel = tr("Add {0}", s),
                    onClick = { add(s) }),
            contentAlignment = Alignment.Center
        ) { Text(s, fontSize = 28.sp) }
    }
}
