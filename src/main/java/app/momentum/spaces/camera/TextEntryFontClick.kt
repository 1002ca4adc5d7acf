package app.momentum.spaces.camera

import androidx.compose.runtime.MutableState

import app.momentum.account.Layer

/** A font tab's click action: sets the layer's font to [font]. */
internal class TextEntryFontClick(
    private val font: PhotoRender.Font,
    private val l: MutableState<Layer>
) : () -> Unit {
    override fun invoke() {
        // A new Layer is written through the state, so readers of l recompose.
        l.value = l.value.copy(font = font.id)
    }
}
