package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult

/** Closes the open book when the effect is disposed. */
private class BookReaderDisposer(private val book: PdfBook?) : DisposableEffectResult {
    /**
     * A null book leaves nothing to close.
     */
    override fun dispose() { book?.close() }
}
