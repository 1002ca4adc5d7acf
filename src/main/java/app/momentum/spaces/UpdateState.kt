package app.momentum.spaces

import app.momentum.account.InstallSource
import app.momentum.account.UpdateOffer
import java.io.File

/**
 * The states of the in-app update flow.
 */
sealed interface UpdateState {
  data object Idle : UpdateState
  data object Checking : UpdateState
  data object UpToDate : UpdateState
  data class Available(val offer: UpdateOffer) : UpdateState
  /**
   * done is a Long progress count for this offer.
   */
  data class Downloading(val offer: UpdateOffer, val done: Long) : UpdateState
  data class Installing(val offer: UpdateOffer) : UpdateState
  /**
   * The offer defaults to null, so a failure can be reported without one; when present, the failed
   * offer stays available.
   */
  data class Failed(val message: String, val offer: UpdateOffer? = null) : UpdateState
  /** The app was installed from the given source. */
  data class FromStore(val source: InstallSource) : UpdateState
  /** The downloaded file is waiting for permission to be installed. */
  data class NeedsPermission(val offer: UpdateOffer, val file: File) : UpdateState
}
