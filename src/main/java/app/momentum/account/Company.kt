/*
 * Holds a company's id, name, revision number and manager flag as one immutable value.
 */
package app.momentum.account

data class Company(
    val id: String,
    val name: String,
    val revision: Long,
    val manager: Boolean,
)
