package app.momentum.account

/**
 * The audit report for one import file.
 */
data class ImportCheck(
    val ok: Boolean,
    val total: Int,
    val counts: Map<String, Int>,
    val problems: List<RowProblem>,
)
