/*
 * Each run adds an emoji layer with a new id, its text and scale 0.09.
 */
package app.momentum.spaces.camera

import app.momentum.account.Layer

internal class StickerControlsAddAction(
  private val add: (Layer) -> Unit,
  private val emoji: String,
) : () -> Unit {
  public override operator fun invoke() {
    add(Layer(id = newId(), kind = "emoji", text = emoji, scale = 0.09f))
  }
}
