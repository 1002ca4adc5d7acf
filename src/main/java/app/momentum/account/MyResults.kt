package app.momentum.account

/** My own results: the record, if any, the grading rules and the semesters. */
data class MyResults(val record: MyRecord?, val rules: GradingRules, val semesters: List<Results.Semester>)
