package app.momentum.account

/** One class of a university: its id and name. */
data class UniClass(val id: String, val name: String)
