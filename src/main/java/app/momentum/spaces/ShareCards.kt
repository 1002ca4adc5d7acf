package app.momentum.spaces

import app.momentum.account.Post
import app.momentum.account.Profile
import app.momentum.account.WatchVideo

/**
 * profile is a suspend function, so it can only be called from a coroutine.
 */
class ShareCards(
    val social: SocialViewModel,
    val watch: WatchViewModel,
    val profile: suspend (String) -> Profile?,
    val openPost: (Post) -> Unit,
    val openVideo: (WatchVideo) -> Unit,
    val openProfile: (String) -> Unit,
)
