/*
 * Callback that takes a flag and saves the captured need setting with it.
 */
package app.momentum.spaces

private class SetNeedEnabled(
    private val model: SchedulerViewModel,
    private val info: SchedulerViewModel.ClassInfo,
    private val setting: SchedulerViewModel.NeedSetting,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // All other fields keep the values captured when this was built.
        model.setNeed(info.cls.id, setting.copy(enabled = enabled))
    }
}
