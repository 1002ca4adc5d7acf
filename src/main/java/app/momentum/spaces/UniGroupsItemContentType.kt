/*
 * Maps a list index to that element's content type, reading items by position.
 */
package app.momentum.spaces

fun <T> uniGroupsItemContentType(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? = { index ->
    contentType(items[index])
}
