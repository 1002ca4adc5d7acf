/*
 * Bundles the parsed elections with the flags that gate the list.
 */
package app.momentum.account

data class ElectionList(
    val enabled: Boolean,
    val canManage: Boolean,
    val canSwitch: Boolean,
    val items: List<Election>,
)
