/*
 * Builds one timetable row from a class's agenda state and lesson times, passing taps back to the
 * view model.
 */
package app.momentum.spaces

import androidx.compose.runtime.Composable
import app.momentum.account.Agenda
import app.momentum.account.Clock
import app.momentum.design.Momentum

// Draws one class row in the timetable: its time rail and the content shown beside the rail.
@Composable
private fun ClassRow(model: TimetableViewModel, c: Agenda.Class, day: Agenda.Day) {
  val t = Momentum.tokens
  val lesson = c.lesson
  // The accent is the class's own colour, resolved against the theme's palette.
  val memberIndex = model.colour(lesson)
  // The same index feeds the accent and the column's slot, so the rail and column use one colour
  // position.
  val accent = accent(memberIndex, t)
  val now = c.state == Agenda.State.Now
  val done = c.state == Agenda.State.Done
  // The current class takes the selection colour on its rail; every other class keeps its accent.
  TimeRail(
    Clock.time(lesson.start), Clock.time(lesson.end), if (now) t.selected else accent, now,
  ) {
    // The open and edit lambdas call the view model only when triggered; open also passes the day.
    LessonColumn(
      lesson, slot = memberIndex, tokens = t, accent = accent, now = now, done = done,
      open = { model.open(lesson, day) },
      edit = { model.edit(lesson) },
      mark = c.truancy,
    )
  }
}
