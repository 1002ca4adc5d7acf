package app.momentum.spaces

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.roundToInt

/** Render one grid thumbnail (width 200px, aspect preserved). */
internal suspend fun ProduceStateScope<ImageBitmap?>.loadPdfThumb(book: PdfBook, index: Int) {
    // Keeps the aspect: aspect 0.75 gives 200 / 0.75 = 267px high.
    val h = (200f / book.aspect).roundToInt()
    value = book.page(index, 200, h)
}
