/*
 * Bundles a mode's title, notice, string-pair tabs, records, a hasMore flag and actions.
 */
package app.momentum.account

data class ModeHome(val mode: String, val title: String, val notice: String, val tabs: List<Pair<String, String>>, val items: List<ModeRecord>, val hasMore: Boolean, val actions: List<ModeAction>)
