/*
 * Immutable value describing one student, their account link and code status, and pending class
 * count.
 */
package app.momentum.account

data class StudentRecord(
    val rollNo: String,
    val name: String,
    val programme: String,
    val batch: String,
    val linked: Boolean,
    val accountName: String?,
    val codeActive: Boolean,
    val pendingClasses: Int,
)
