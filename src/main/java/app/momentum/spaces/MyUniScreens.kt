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
fun MyUniScreens(account: Account, profiles: ProfileViewModel, host: MyUniHost) {
    val context = LocalContext.current
    val timetable: TimetableViewModel = viewModel()
    val coursework: CourseworkViewModel = viewModel()
    val attendance: AttendanceViewModel = viewModel()
    LaunchedEffect(account.userId) {
        timetable.bind(account.userId) { profiles.sessionToken().orEmpty() }
        coursework.bind(account.userId, account.name) { profiles.sessionToken() }
        attendance.bind(account.userId) { profiles.sessionToken().orEmpty() }
    }
    host.openScreen = { screen, role ->
        when (screen) {
            "timetable" -> timetable.open(role)
            "coursework" -> coursework.open(role)
            "attendance" -> attendance.open(role)
            "lectures" -> LecturesActivity.open(context, role)
        }
    }
    if (timetable.visible) TimetableScreen(timetable) { timetable.visible = false }
    if (coursework.mode != null) CourseworkScreen(coursework) { coursework.mode = null }
    if (attendance.mode != null) AttendanceScreen(attendance) { attendance.mode = null }
}
