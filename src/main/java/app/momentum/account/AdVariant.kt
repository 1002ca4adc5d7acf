/*
 * Holds one ad variant's real and simulated counts and sums each pair into totals for a
 * click-through rate.
 */
package app.momentum.account

/** One ad-campaign variant's delivery and outcome counts (real + simulated). */
data class AdVariant(
    val id: String,
    val postId: String,
    val caption: String,
    val impressions: Int,
    val clicks: Int,
    val engagements: Int,
    val simImpressions: Int,
    val simClicks: Int
) {
    val totalImpressions get() = impressions + simImpressions
    val totalClicks get() = clicks + simClicks
    /**
     * With zero total impressions the rate is 0.0 rather than a division by zero; 3 clicks over 60
     * impressions gives 0.05.
     */
    val ctr get() = if (totalImpressions == 0) 0.0 else totalClicks.toDouble() / totalImpressions
}
