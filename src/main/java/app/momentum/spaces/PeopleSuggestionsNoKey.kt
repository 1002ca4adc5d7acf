/*
 * Returns null for any input, so every item gets the same result.
 */
package app.momentum.spaces

private object PeopleSuggestionsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
