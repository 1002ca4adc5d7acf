package app.momentum.spaces.camera

/**
 * A launcher surface over the capture activity that can be held and called
 * from anywhere.
 */
class MomentumCameraLauncher(
  private val launch: (CameraOptions) -> Unit,
) {
  /**
   * Only the preset is set; the other options keep their CameraOptions defaults.
   */
  fun open(preset: CameraPreset) = launch(CameraOptions(preset))
  fun open(options: CameraOptions) = launch(options)
}
