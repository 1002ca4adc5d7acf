package app.momentum.account

/**
 * A scoring formula with its scale and revision.
 */
data class GradingRules(
    val scale: Results.Scale,
    val formula: String,
    val revision: Int,
)
