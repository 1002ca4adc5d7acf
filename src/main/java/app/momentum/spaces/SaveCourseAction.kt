/*
 * One-argument callback that passes the given course to the view model's saveCourse.
 */
package app.momentum.spaces

import app.momentum.account.CourseMeta

internal class SaveCourseAction(private val vm: RecordsViewModel) : Function1<CourseMeta, Unit> {
    override fun invoke(course: CourseMeta) {
        vm.saveCourse(course)
    }
}
