/*
 * Holds one student record and passes it to the unlink callback each time it is invoked.
 */
package app.momentum.spaces

import app.momentum.account.StudentRecord

internal class UnlinkStudentAction(private val unlink: (StudentRecord) -> Unit, private val record: StudentRecord) :
    Function0<Unit> {
    override fun invoke() {
        unlink(record)
    }
}
