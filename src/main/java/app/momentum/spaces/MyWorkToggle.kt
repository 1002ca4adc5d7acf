/*
 * Toggles which coursework item is open by writing the shared openDelegate. An expanded item
 * clears it to null; otherwise it stores item.a.id.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

import app.momentum.account.Coursework

internal class MyWorkToggle(
    private val expanded: Boolean,
    private val item: Coursework.Item,
    private val openDelegate: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // expanded is fixed when the toggle is built, so the result depends on the state at that
        // moment.
        openDelegate.value = if (expanded) null else item.a.id
    }
}
