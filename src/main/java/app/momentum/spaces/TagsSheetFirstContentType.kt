/*
 * Looks up the tag at an index and returns its content type.
 */
package app.momentum.spaces

internal class TagsSheetFirstContentType(
    private val contentType: Function1<ProfileViewModel.TagItem, Any>,
    private val items: List<ProfileViewModel.TagItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Out-of-range indices throw from List.get.
        val item = items[index]
        return contentType.invoke(item)
    }
}
