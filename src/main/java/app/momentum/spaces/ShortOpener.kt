package app.momentum.spaces

import app.momentum.account.WatchVideo

/** Opens the Shorts player starting at this video. */
internal class ShortOpener(private val vm: WatchViewModel, private val video: WatchVideo, private val openShorts: () -> Unit) :
  () -> Unit {

  override fun invoke() {
    startShort()
  }

  fun startShort() {
    // Stores this video's id as the Shorts start before calling openShorts.
    vm.shortStart = video.id; openShorts()
  }
}
