package app.momentum.spaces.camera

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture

/** What actually came up. [fellBack] is set when binding fell back from what was asked. */
internal data class Bound(
    val camera: Camera,
    val image: ImageCapture?,
    val video: VideoCapture<Recorder>?,
    val fellBack: String?,
)
