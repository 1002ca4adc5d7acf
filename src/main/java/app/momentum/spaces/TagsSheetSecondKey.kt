package app.momentum.spaces

/** Key function: maps a list index to the key of the tag at that position. */
internal class TagsSheetSecondKey(
    private val key: Function1<ProfileViewModel.TagItem, Any>,
    private val items: List<ProfileViewModel.TagItem>,
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException outside items; keys must stay unique across the list.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key.invoke(item)
    }
}
