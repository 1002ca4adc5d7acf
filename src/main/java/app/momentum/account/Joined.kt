package app.momentum.account

/** A joined student: institution, roll number, name and number of classes. */
data class Joined(val institutionName: String, val rollNo: String, val name: String, val classes: Int)
