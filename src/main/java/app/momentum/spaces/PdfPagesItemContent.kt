/*
 * Draws one cell of a PDF page grid. The page bitmap is fetched asynchronously from the book, and
 * a blank white slot of the page's proportion stands in until it arrives. The selected flag drives
 * both the border and the number colour, and a tap only forwards to the caller's callback, so the
 * caller decides what selection means.
 */
package app.momentum.spaces

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// Renders one grid cell: a tappable, lazily-loaded page thumbnail with its
// number beneath.
@Composable
internal fun LazyGridItemScope.PdfPageThumbnail(
    book: PdfBook,
    page: Int,
    selected: Boolean,
    tokens: MomentumTokens,
    onClick: () -> Unit,
) {
    // Starts as null and loads the thumbnail in a coroutine, restarting the load whenever the page
    // index changes.
    val image by produceState<ImageBitmap?>(null, page) { value = book.thumbnail(page) }
    // Page indices are zero-based while the label is one-based, so page 0 reads "Go to page 1".
    val label = tr("Go to page {0}", page + 1)
    // Clipping comes before clickable so the press ripple stays inside the rounded corners.
    Column(
        modifier =
            Modifier.clip(RoundedCornerShape(8.dp))
                .clickable(onClickLabel = label) { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The page slot reserves the document's proportion even while the
        // bitmap is pending. A thicker, accent-coloured border marks the current page.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .aspectRatio(book.aspect)
                    .background(Color.White)
                    .border(
                        width = if (selected) 2.dp else 0.5.dp,
                        color = if (selected) tokens.selected else tokens.border.copy(alpha = 0.4f),
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            // While the bitmap is null the slot shows only its white background and border.
            image?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(), // fills the exact slot, no crop
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
        // Shows the same one-based number as the label, tinted like the border when selected.
        Text(
            (page + 1).toString(),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) tokens.selected else tokens.muted,
        )
    }
}
