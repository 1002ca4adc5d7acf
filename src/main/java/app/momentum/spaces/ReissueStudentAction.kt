/*
 * Holds one student record and passes it to the reissue callback each time it is invoked.
 */
package app.momentum.spaces

import app.momentum.account.StudentRecord

internal class ReissueStudentAction(private val reissue: (StudentRecord) -> Unit, private val record: StudentRecord) :
    Function0<Unit> {
    override fun invoke() {
        reissue(record)
    }
}
