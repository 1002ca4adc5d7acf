package app.momentum.account

/** One delivered invitation. [revision] is sent back when accepting it. */
data class CompanyInvite(val id: String, val companyId: String, val companyName: String, val role: String, val revision: Long)
