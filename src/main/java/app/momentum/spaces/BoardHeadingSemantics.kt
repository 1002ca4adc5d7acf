package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

/** Marks the node as a heading for screen readers. */
private object BoardHeadingSemantics : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Heading nodes let screen-reader users jump between sections by heading.
     */
    override fun invoke(s: SemanticsPropertyReceiver) {
        s.heading()
    }
}
