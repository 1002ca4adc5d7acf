/*
 * Callback that saves the captured need setting with one session fewer.
 */
package app.momentum.spaces

private class DecrementNeedSessions(
    private val model: SchedulerViewModel,
    private val info: SchedulerViewModel.ClassInfo,
    private val setting: SchedulerViewModel.NeedSetting,
) : () -> Unit {
    override fun invoke() {
        // Clamped at zero: sessions 0 gives -1, which is stored as 0.
        model.setNeed(info.cls.id, setting.copy(sessions = (setting.sessions - 1).coerceAtLeast(0)))
    }
}
