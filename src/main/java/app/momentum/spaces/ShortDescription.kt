/*
 * Sets an accessibility content description made of the video's title, a comma, and the text that
 * views() builds from its view count.
 */
package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.momentum.account.WatchVideo

internal class ShortDescription(private val video: WatchVideo) : (SemanticsPropertyReceiver) -> Unit {

  override fun invoke(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = video.title + ", " + views(video.views)
  }
}
