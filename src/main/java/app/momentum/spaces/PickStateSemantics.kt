/*
 * Sets the accessibility state description for a pickable row.
 */
package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

internal class PickStateSemantics(
    private val single: Boolean,
    private val on: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver): Unit {
        // Only multi-select rows get "Chosen" or "Not chosen". When single is true, no state is
        // set.
        if (!single) semantics.stateDescription = if (on) "Chosen" else "Not chosen"
    }
}
