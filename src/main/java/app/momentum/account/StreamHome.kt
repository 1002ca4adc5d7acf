/*
 * Holds the data for the stream home screen, built from JSON elsewhere.
 */
package app.momentum.account

data class StreamHome(
    val plan: StreamPlan,
    val titles: List<StreamTitle>,
    val resume: List<Resume>,
    val sponsorOfTheDay: Sponsor?,
    val treat: String?,
)
