/*
 * Holds one election with its candidates and tallies, and works out the filtered candidate lists
 * and turnout each time they are read.
 */
package app.momentum.account

data class Election(
    val id: String,
    val post: String,
    val description: String,
    val scope: String,
    val className: String?,
    val stage: String,
    val canRun: Boolean,
    val eligible: Boolean,
    val voted: Boolean,
    val standing: String?,
    val candidates: List<Candidate>,
    val votes: Int?,
    val electorate: Int?,
    val none: Int?,
    val total: Int?,
    val tie: Boolean,
    val createdBy: String,
) {
    /**
     * Status must match these exact strings, so a candidate with any other status is in neither
     * list.
     */
    val approved: List<Candidate> get() = candidates.filter { it.status == "approved" }
    val pending: List<Candidate> get() = candidates.filter { it.status == "pending" }

    /** Percentage turnout: votes cast over the electorate, rounded. */
    val turnout: Int?
        get() {
            val v = votes ?: return null
            val e = electorate ?: return null
            // A zero electorate gives null instead of dividing by zero; 37 votes of 120 is 30.83,
            // which rounds to 31.
            return if (e > 0) Math.round(v * 100.0 / e).toInt() else null
        }
}
