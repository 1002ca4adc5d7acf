package app.momentum.account

/** One line of the action history. */
data class OrgAuditItem(val action: String, val actorName: String, val at: Long)
