/*
 * Holds a reissue outcome: reissued and skipped counts, issued codes, a replay flag and optional
 * slips.
 */
package app.momentum.account

data class ReissueResult(val reissued: Int, val skipped: Int, val items: List<IssuedCode>, val replayed: Boolean, val slips: Slips?)
