/*
 * Supplies a key function that returns null for every tag.
 */
package app.momentum.spaces

internal object TagsSheetSecondKeyDefault : Function1<ProfileViewModel.TagItem, Nothing?> {
    override fun invoke(item: ProfileViewModel.TagItem): Nothing? = null
}
