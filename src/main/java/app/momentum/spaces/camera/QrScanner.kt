package app.momentum.spaces.camera

/**
 * Opens the suite scanner. `allowGallery` lets the scanner offer importing
 * an image to decode.
 */
class QrScanner(private val launch: (prompt: String?, allowGallery: Boolean) -> Unit) {
  /**
   * Gallery import is offered unless the caller passes false.
   */
  fun open(prompt: String?, allowGallery: Boolean = true) = launch(prompt, allowGallery)
}
