/*
 * Immutable record of one candidate; votes alone may be null.
 */
package app.momentum.account

data class Candidate(
    val id: String,
    val name: String,
    val statement: String,
    val status: String,
    val mine: Boolean,
    val votes: Int?,
    val won: Boolean,
)
