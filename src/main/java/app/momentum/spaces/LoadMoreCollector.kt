package app.momentum.spaces

import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the viewed position nears the end of the loaded posts.
private class LoadMoreCollector(
    private val tl: Timeline, private val social: SocialViewModel,
    private val id: String, private val kind: String,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // With 20 posts loaded, positions 18 and above request more. Null never does.
        if (value != null && value >= tl.posts.size - 2) social.loadMoreProfile(id, kind)
    }
}
