/*
 * Looks up the tag at an index and returns its content type, which may be null.
 */
package app.momentum.spaces

internal class TagsSheetSecondContentType(
    private val contentType: Function1<ProfileViewModel.TagItem, Any?>,
    private val items: List<ProfileViewModel.TagItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
