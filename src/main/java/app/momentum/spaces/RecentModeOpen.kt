package app.momentum.spaces

import app.momentum.account.ModeRecord

// Click handler that opens the record in the mode.
private class RecentModeOpen(
    private val vm: ModesViewModel, private val m: SpaceMode, private val r: ModeRecord,
) : () -> Unit {
    /**
     * m and r are fixed at construction, so every click opens that record.
     */
    override fun invoke() { vm.open(m.id, r) }
}
