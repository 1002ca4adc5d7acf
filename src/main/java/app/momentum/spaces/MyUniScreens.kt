package app.momentum.spaces

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import app.momentum.account.Account

/**
 * Spaces' own My Uni screens, drawn over the web app when its page asks for one ("open" on the
 * MomentumHost channel), as the role chosen on the page; lectures open in their own activity.
 */
@Composable
fun MyUniScreens(account: Account, profiles: ProfileViewModel, host: MyUniHost, openLink: (String) -> Unit) {
    val context = LocalContext.current
    val timetable: TimetableViewModel = viewModel()
    val coursework: CourseworkViewModel = viewModel()
    val attendance: AttendanceViewModel = viewModel()
    val today: TodayViewModel = viewModel()
    val tools: ToolsViewModel = viewModel()
    val learn = rememberLearnHost(account.userId)
    // A template the Learn page hands over opens in Tools; other sites open as the shell opens links.
    learn.openFile = { file, name -> tools.open(); tools.importFile(file, name) }
    learn.openLink = openLink
    val scheduler: SchedulerViewModel = viewModel()
    val seating: SeatingViewModel = viewModel()
    val records: RecordsViewModel = viewModel()
    LaunchedEffect(account.userId) {
        timetable.bind(account.userId) { profiles.sessionToken().orEmpty() }
        coursework.bind(account.userId, account.name) { profiles.sessionToken() }
        attendance.bind(account.userId) { profiles.sessionToken().orEmpty() }
        today.bind(account.userId) { profiles.sessionToken() }
        scheduler.bind(account.userId) { profiles.sessionToken() }
        seating.bind(account.userId) { profiles.sessionToken().orEmpty() }
        records.bind(account.userId) { profiles.sessionToken().orEmpty() }
    }
    host.openScreen = { screen, role ->
        when (screen) {
            "timetable" -> timetable.open(role)
            "today" -> today.open(role)
            "coursework" -> coursework.open(role)
            "attendance" -> attendance.open(role)
            "lectures" -> LecturesActivity.open(context, role)
            "learn" -> if (ReleaseGates.learn) learn.open()
            "scheduler" -> scheduler.open()
            "seating" -> seating.open(role)
            "join" -> records.openJoin()
            "records" -> records.openRecords()
            "marks" -> records.openMarks(role)
            "results" -> records.openResults()
        }
    }
    if (timetable.visible) TimetableScreen(timetable) { timetable.visible = false }
    if (coursework.mode != null) CourseworkScreen(coursework) { coursework.mode = null }
    if (attendance.mode != null) AttendanceScreen(attendance) { attendance.mode = null }
    if (learn.visible) LearnScreen(learn)
    if (today.visible) TodayScreen(today) { today.visible = false }
    if (scheduler.visible) SchedulerScreen(scheduler) { scheduler.visible = false }
    if (seating.visible) SeatingScreen(seating) { seating.visible = false }
    if (records.mode != null) RecordsScreen(records) { records.close() }
}
