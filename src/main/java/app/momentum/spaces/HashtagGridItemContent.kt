/*
 * Draws the post at a grid index as a PostTile, and tapping it sets the profile model's viewing
 * pair to k and that index.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.momentum.account.Post

internal class HashtagGridItemContent(
    private val items: List<Post>,
    private val social: SocialViewModel,
    private val profiles: ProfileViewModel,
    private val k: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val p = items[i]
        // Keyed on profiles, k and i, so recomposition keeps the same handler until one of them
        // changes.
        PostTile(p = p, social = social, onTap = remember(profiles, k, i) { HashtagSetViewing(profiles, k, i) })
    }
}
