package app.momentum.account

/** Someone the user has blocked: their profile id and name. */
data class BlockedPerson(val id: String, val name: String)
