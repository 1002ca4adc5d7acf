/*
 * Sets a font tab's accessibility selected state by comparing the layer's font id with the id of
 * this tab's font.
 */
package app.momentum.spaces.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

import app.momentum.account.Layer

/** A font tab's semantics: selected while the layer uses [font]. */
internal class TextEntryFontSelected(
    private val font: PhotoRender.Font,
    private val l: MutableState<Layer>
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Reads l.value each time it runs, so the flag shows the layer at that moment. Only an equal
     * id marks the tab selected.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.selected = (l.value.font == font.id)
    }
}
