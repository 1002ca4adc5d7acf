package app.momentum.account

/** A problem with one field of a numbered row, with the message describing it. */
data class RowProblem(val row: Int, val rollNo: String?, val field: String, val message: String)
