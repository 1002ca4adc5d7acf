package app.momentum.account

/** An approved education organisation the user belongs to. */
data class UniOrg(val id: String, val name: String)
