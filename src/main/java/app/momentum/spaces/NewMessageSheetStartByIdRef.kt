package app.momentum.spaces

/**
 * Captures the start-by-id arguments as a no-argument callback. q is fixed at construction, while
 * busy and error are shared states read and written live.
 */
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
