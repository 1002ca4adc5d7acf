/*
 * Builds the text of one clash card from a Timetable.Clash. It shows a title naming the clash
 * kind, and one line for each of the two colliding entries with label, time range and room. A
 * muted detail line then explains the collision, and for teacher clashes the name is looked up in
 * vm.names.
 */
package app.momentum.spaces

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.momentum.account.Clock
import app.momentum.account.Timetable
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/** A clash card: the two entries that collide and what they share. */
internal class SchedulerCheckTabClashContent(
    private val clash: Timetable.Clash,
    private val tokens: MomentumTokens,
    private val vm: SchedulerViewModel,
) {
    @Composable
    operator fun invoke() {
        val kindLabel = when (clash.kind) {
            Timetable.Kind.Teacher -> tr("Teacher clash")
            Timetable.Kind.Room -> tr("Room clash")
            Timetable.Kind.Students -> tr("Student clash")
        }
        Text(
            "$kindLabel · ${when_(clash.a)}",
            color = tokens.text,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "${clash.a.label}  ·  ${Clock.range(clash.a.start, clash.a.end)}  ·  ${clash.a.room}",
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "${clash.b.label}  ·  ${Clock.range(clash.b.start, clash.b.end)}  ·  ${clash.b.room}",
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Like kindLabel, this when lists every Kind, so a new Kind needs a branch here too. A
        // teacher missing from vm.names falls back to generic wording.
        val detail = when (clash.kind) {
            Timetable.Kind.Teacher ->
                tr("{0} teaches both.", vm.names[clash.a.teacherId] ?: tr("The same teacher"))
            Timetable.Kind.Room ->
                tr("Both are in {0}.", clash.a.room)
            // shared picks the wording. A value of 1 gives the singular sentence, and 3 gives "3
            // students are in both classes."
            Timetable.Kind.Students ->
                if (clash.shared == 1) tr("1 student is in both classes.")
                else tr("{0} students are in both classes.", clash.shared)
        }
        Text(detail, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
    }
}
