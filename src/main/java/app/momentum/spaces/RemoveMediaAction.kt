/*
 * Exposes media removal by Uri as a plain one-argument function object.
 */
package app.momentum.spaces

import android.net.Uri

class RemoveMediaAction(
    private val vm: SocialViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        vm.removeMedia(uri)
    }
}
