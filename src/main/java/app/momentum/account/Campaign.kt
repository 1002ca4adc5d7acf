/*
 * Holds one ad campaign's setup, money figures, delivery counts, variants and result as a single
 * immutable value.
 */
package app.momentum.account

/**
 * Only verdict and winner may be null; as a data class it gets copy, equality and hashing from all
 * the listed fields.
 */
data class Campaign(
    val id: String,
    val name: String,
    val objective: String,
    val kind: String,
    val interests: List<String>,
    val dailyBudgetPaise: Long,
    val days: Int,
    val budgetPaise: Long,
    val gstPaise: Long,
    val totalPaise: Long,
    val invoice: String,
    val createdAt: String,
    val endsAt: Long,
    val status: String,
    val spentPaise: Long,
    val impressions: Int,
    val clicks: Int,
    val ctr: Double,
    val cpmPaise: Long,
    val cpcPaise: Long,
    val variants: List<AdVariant>,
    val verdict: String?,
    val winner: String?,
    val refundPaise: Long,
)
