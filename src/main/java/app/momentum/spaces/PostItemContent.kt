package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.momentum.account.Post

internal class PostItemContent(
    private val items: List<Post>,
    private val social: SocialViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val p = items[index]
        // Kind "pulse" gets PulseCard and "flow" the reel card. Every other kind falls back to FeedCard.
        if (p.kind == "pulse") PulseCard(p, social)
        else if (p.kind == "flow") FlowCard(p, social)
        else FeedCard(p, social)
    }
}
