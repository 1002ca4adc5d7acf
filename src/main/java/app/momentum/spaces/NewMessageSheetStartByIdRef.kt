/*
 * Starts a chat from a typed ID. A private callable captures the sheet's state and forwards to
 * newMessageSheetStartById, which sets busy, clears the old error and then resolves the trimmed ID
 * in a coroutine. On success it opens the contact and dismisses the sheet. On failure it shows a
 * CoreError's message, or the translated fallback if there is none.
 */
package app.momentum.spaces

import kotlinx.coroutines.launch

private class NewMessageSheetStartByIdRef(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val vm: InboxViewModel,
    private val q: String,
    private val dismiss: () -> Unit,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        newMessageSheetStartById(this.scope, this.busy, this.vm, this.q, this.dismiss, this.error)
    }
}

/** Opens the chat for the Momentum ID in [q]; while it resolves [busy] is set, and a failure goes to [error]. */
internal fun newMessageSheetStartById(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    vm: InboxViewModel,
    q: String,
    dismiss: () -> Unit,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    busy.value = true
    error.value = null
    scope.launch {
        vm.resolve(q.trim())
            .onSuccess { vm.openContact(it); dismiss() }
            .onFailure { error.value = (it as? app.momentum.account.CoreError)?.message ?: app.momentum.design.tr("Couldn't find that ID.") }
        // This runs after either outcome, so busy drops once resolve returns.
        busy.value = false
    }
}
