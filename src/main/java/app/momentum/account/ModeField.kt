/*
 * Describes one input field by key, label, type string and required flag, with options as string
 * pairs.
 */
package app.momentum.account

data class ModeField(val key: String, val label: String, val type: String, val required: Boolean, val options: List<Pair<String, String>>)
