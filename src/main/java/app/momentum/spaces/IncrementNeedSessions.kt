/*
 * Callback that saves the captured need setting with one session more.
 */
package app.momentum.spaces

private class IncrementNeedSessions(
    private val model: SchedulerViewModel,
    private val info: SchedulerViewModel.ClassInfo,
    private val setting: SchedulerViewModel.NeedSetting,
) : () -> Unit {
    override fun invoke() {
        // Capped at 10: sessions 10 gives 11, which is stored as 10.
        model.setNeed(info.cls.id, setting.copy(sessions = (setting.sessions + 1).coerceAtMost(10)))
    }
}
