/*
 * Holds an action's id, label, input fields and defaults; defaults is an empty map when omitted.
 */
package app.momentum.account

data class ModeAction(val id: String, val label: String, val fields: List<ModeField>, val defaults: Map<String, Any?> = emptyMap())
