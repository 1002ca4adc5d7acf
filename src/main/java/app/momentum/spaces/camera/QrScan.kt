/*
 * Builds a remembered QrScanner that sends each scan either to the in-app camera activity or to
 * ZXing, depending on the camera release gate when open is called. Both launchers are set up
 * unconditionally, and each forwards only non-null decoded text to onText.
 */
package app.momentum.spaces.camera

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.momentum.spaces.ReleaseGates
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * QR scanning through the suite camera. ZXing is used as the fallback when
 * the camera release gate is off.
 */
@Composable
fun rememberQrScanner(onText: (String) -> Unit): QrScanner {
  val camera = rememberMomentumCamera { result -> result?.text?.let(onText) }

  val zxing = rememberLauncherForActivityResult(ScanContract()) { result ->
    result.contents?.let(onText)
  }

  // Keyed on both launchers, so the scanner is rebuilt only when either launcher instance changes.
  return remember(camera, zxing) {
    QrScanner { prompt, allowGallery ->
      if (ReleaseGates.camera) {
        camera.open(CameraOptions(CameraPreset.QR, prompt, allowGallery = allowGallery))
      } else {
        zxing.launch(
          ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt(prompt.orEmpty())
            setBeepEnabled(false)
            setOrientationLocked(false)
          },
        )
      }
    }
  }
}
