package app.momentum.spaces

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

/** Renders page [index] at [widthPx] x [heightPx] into the produced state. */
internal suspend fun ProduceStateScope<ImageBitmap?>.loadPdfPage(
    book: PdfBook, index: Int, widthPx: Int, heightPx: Int,
) {
    // The state keeps its previous value until the render returns.
    value = book.page(index, widthPx, heightPx)
}
