package app.momentum.spaces.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/** The ActivityResultContract that opens the camera activity and reads
 *  back its result. */
class MomentumCameraContract : ActivityResultContract<CameraOptions, CameraResult?>() {
  override fun createIntent(context: Context, input: CameraOptions): Intent =
    input.toIntent(context)

  /**
   * Any code other than RESULT_OK, including a cancel, yields null, so callers cannot tell a
   * cancel from a failure.
   */
  override fun parseResult(resultCode: Int, intent: Intent?): CameraResult? =
    if (resultCode == Activity.RESULT_OK) CameraResult.from(intent) else null
}
