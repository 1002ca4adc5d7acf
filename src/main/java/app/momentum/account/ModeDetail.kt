/*
 * Groups one record with the actions offered for it and its child records.
 */
package app.momentum.account

data class ModeDetail(val record: ModeRecord, val actions: List<ModeAction>, val children: List<ModeRecord>)
