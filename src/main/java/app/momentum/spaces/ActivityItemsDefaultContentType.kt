/*
 * A content-type function that returns null for every item.
 */
package app.momentum.spaces

private object ActivityItemsDefaultContentType: (Any?)->Nothing? {
    override operator fun invoke(item: Any?) = null
}
