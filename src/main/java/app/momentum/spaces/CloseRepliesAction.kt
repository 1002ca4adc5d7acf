/*
 * Wraps the view model's reply-closing call as a reusable no-argument function object.
 */
package app.momentum.spaces

/** Calls [SocialViewModel.closeReplies]. */
private class CloseRepliesAction(
  private val vm: SocialViewModel,
) : () -> Unit {
  override fun invoke(): Unit = vm.closeReplies()
}
