/*
 * Adapts the view model's media reorder call to a (Uri, direction) function type.
 */
package app.momentum.spaces

import android.net.Uri

class MoveMediaAction(
    private val vm: SocialViewModel,
) : (Uri, Int) -> Unit {
    override fun invoke(
        uri: Uri,
        direction: Int,
    ) {
        vm.moveMedia(uri, direction)
    }
}
