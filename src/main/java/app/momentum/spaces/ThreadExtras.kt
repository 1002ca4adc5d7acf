/*
 * Bundles a reaction-flag list with string-keyed reply, nested-count and mine maps.
 */
package app.momentum.spaces

class ThreadExtras(
    val isReaction: List<Boolean>,
    val replies: Map<String, String>,
    val reactions: Map<String, Map<String, Int>>,
    val mine: Map<String, String>,
)
