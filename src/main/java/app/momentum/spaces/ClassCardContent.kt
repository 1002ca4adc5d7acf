/*
 * Renders one class's scheduling card: its title, a teacher summary, a teacher picker, a
 * sessions-a-week stepper and a double-period switch. Each control gets a small callback object
 * built from the view model, class and current setting. That object is remembered on those inputs,
 * so it is rebuilt only when one of them changes. Every change goes through viewModel.setNeed with
 * a modified copy of setting, and the card shows the new value once it recomposes with the updated
 * setting.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * Must be invoked from inside a composition, like a composable function.
 */
internal class ClassCardContent(
    private val classInfo: SchedulerViewModel.ClassInfo,
    private val tokens: MomentumTokens,
    private val setting: SchedulerViewModel.NeedSetting,
    private val viewModel: SchedulerViewModel,
) {
    @Composable
    operator fun invoke() {
        // Teacher selection: the chosen teacher, else the first one
        Text(classInfo.cls.name, color = tokens.text, style = MaterialTheme.typography.titleSmall)
        // A teacherId that matches none of the teachers falls back to the first one; an empty
        // teacher list leaves chosen null.
        val chosen = classInfo.teachers.firstOrNull { it.userId == setting.teacherId } ?: classInfo.teachers.firstOrNull()
        // A null chosen shows the warning in warning colour and hides the stepper and switch
        // below.
        Text(
            if (chosen == null) tr("No teacher assigned: add one in University setup first.") else tr("{0} · {1} students", chosen.name, classInfo.students.size),
            color = if (chosen == null) tokens.warning else tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // With a single teacher there is nothing to pick, so the picker appears only for two or
        // more.
        if (classInfo.teachers.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Selection follows chosen, so after a fallback the first chip shows as selected
                // even though setting.teacherId differs.
                classInfo.teachers.forEach { t ->
                    Chip(t.name, t.userId == chosen?.userId, remember(viewModel, classInfo, setting, t) { AssignNeedToPerson(viewModel, classInfo, setting, t) })
                }
            }
        }
        // Sessions per week stepper
        if (chosen != null) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Sessions a week"), modifier = Modifier.weight(1f), color = tokens.text)
                // Keyed on setting, so each tap acts on the latest setting rather than on a stale
                // copy.
                Chip("−", false, remember(viewModel, classInfo, setting) { SessionDecrement(viewModel, classInfo, setting) })
                Text(setting.sessions.toString(), modifier = Modifier.padding(horizontal = 12.dp), color = tokens.text, fontWeight = FontWeight.SemiBold)
                Chip("+", false, remember(viewModel, classInfo, setting) { SessionIncrement(viewModel, classInfo, setting) })
            }
        }
        // Double-period toggle
        if (chosen != null) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Double periods (labs)"), modifier = Modifier.weight(1f), color = tokens.text)
                // The switch passes its new checked state straight to DoubleChange.
                Switch(checked = setting.double, onCheckedChange = remember(viewModel, classInfo, setting) { DoubleChange(viewModel, classInfo, setting) })
            }
        }
    }
}

/** One session a week fewer; never below none. */
private class SessionDecrement(
    private val viewModel: SchedulerViewModel,
    private val classInfo: SchedulerViewModel.ClassInfo,
    private val setting: SchedulerViewModel.NeedSetting,
) : () -> Unit {
    /**
     * Sessions 2 becomes 1; sessions 0 becomes -1, which coerceAtLeast raises back to 0.
     */
    override fun invoke() =
        viewModel.setNeed(classInfo.cls.id, setting.copy(sessions = (setting.sessions - 1).coerceAtLeast(0)))
}

/** One session a week more. */
private class SessionIncrement(
    private val viewModel: SchedulerViewModel,
    private val classInfo: SchedulerViewModel.ClassInfo,
    private val setting: SchedulerViewModel.NeedSetting,
) : () -> Unit {
    /**
     * No upper limit, so 5 simply becomes 6.
     */
    override fun invoke() = viewModel.setNeed(classInfo.cls.id, setting.copy(sessions = setting.sessions + 1))
}

/** Turns double periods on or off for the class. */
private class DoubleChange(
    private val viewModel: SchedulerViewModel,
    private val classInfo: SchedulerViewModel.ClassInfo,
    private val setting: SchedulerViewModel.NeedSetting,
) : (Boolean) -> Unit {
    /**
     * copy keeps sessions and teacher unchanged and replaces only the double flag.
     */
    override fun invoke(on: Boolean) = viewModel.setNeed(classInfo.cls.id, setting.copy(double = on))
}
