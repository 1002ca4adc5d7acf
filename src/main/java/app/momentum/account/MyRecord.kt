package app.momentum.account

/** A student's roll number, name, programme and batch. */
data class MyRecord(val rollNo: String, val name: String, val programme: String, val batch: String)
