package app.momentum.account

/** Entitlement snapshot. */
data class StreamPlan(
    val tier: String,
    val until: Long?,
    val source: String?,
    val fundedBy: Sponsor?,
    val trialUsed: Boolean,
    val treatAvailable: Boolean,
    val ticketWeekAvailable: Boolean,
    val rules: StreamRules = StreamRules(),
) { val premium get() = tier == "premium" }
