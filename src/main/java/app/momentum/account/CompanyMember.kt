/*
 * Holds one company member's profile ID, role and status.
 */
package app.momentum.account

data class CompanyMember(val profileId: String, val role: String, val status: String)
