/*
 * Draws the post at a lazy list index as a PulseCard bound to the shared social model. Unlike the
 * grid tile, it passes no tap handler.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.momentum.account.Post

internal class HashtagItemContent(
    private val items: List<Post>,
    private val social: SocialViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        PulseCard(p = p, social = social)
    }
}
