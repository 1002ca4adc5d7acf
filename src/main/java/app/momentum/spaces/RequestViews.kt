package app.momentum.spaces

import app.momentum.account.Post

/** Asks the view model for the view count of the given story. */
internal suspend fun requestViews(vm: SocialViewModel, story: Post) {
    // Only the story id is forwarded. Other Post fields are unused.
    vm.wantViews(story.id)
}
