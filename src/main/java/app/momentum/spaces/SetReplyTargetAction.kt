package app.momentum.spaces

import app.momentum.account.Reply

/** Sets [r] as the reply target of [vm]. */
private class SetReplyTargetAction(
  private val vm: SocialViewModel,
  private val r: Reply,
) : () -> Unit {
  /**
   * The reply is fixed when the action is built, and every call sets that same r.
   */
  override fun invoke(): Unit = vm.stageReply(r)
}
