package app.momentum.account

/**
 * The result of an import.
 */
data class ImportResult(val created: Int, val items: List<IssuedCode>, val replayed: Boolean, val slips: Slips?)
