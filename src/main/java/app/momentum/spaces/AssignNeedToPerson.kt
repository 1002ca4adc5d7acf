package app.momentum.spaces

import app.momentum.account.UniPerson

internal class AssignNeedToPerson(
    private val model: SchedulerViewModel,
    private val info: SchedulerViewModel.ClassInfo,
    private val setting: SchedulerViewModel.NeedSetting,
    private val person: UniPerson,
) : () -> Unit {
    /**
     * Only teacherId changes; every other field comes from the setting captured when this was built.
     */
    override fun invoke() { model.setNeed(info.cls.id, setting.copy(teacherId = person.userId)) }
}
