/*
 * Holds an immutable snapshot of one camera's reported capabilities, where every field except the
 * SDK level has a default, and derives HDR video support from the per-range quality map.
 */
package app.momentum.account

/**
 * Unset fields read as absent: false, empty, null, 1x zoom or 30 fps. Because hdrVideo is declared
 * in the body, equals, hashCode and copy ignore it. For example, videoQualities of "sdr" to [fhd]
 * and "hdr10" to [] yields hdrVideo false, and adding one quality under "hdr10" makes it true.
 */
data class CameraCaps(
    val sdk: Int,
    val facing: String = "back",
    val hasFrontCamera: Boolean = false,
    val hasFlash: Boolean = false,
    val extensions: Set<String> = emptySet(),
    val maxStill: Pair<Int, Int>? = null,
    val ultraHdr: Boolean = false,
    val raw: Boolean = false,
    val rawPlusJpeg: Boolean = false,
    val zsl: Boolean = false,
    val lowLightBoost: Boolean = false,
    val minZoom: Float = 1f,
    val maxZoom: Float = 1f,
    val logicalMultiCamera: Boolean = false,
    val physicalCameras: Int = 0,
    val videoQualities: Map<String, List<String>> = emptyMap(),  // per dynamic-range label -> quality names
    val maxFps: Int = 30,
    val highSpeedFps: List<Int> = emptyList(),
    val videoStabilization: Boolean = false,
    val previewStabilization: Boolean = false,
    val manualSensor: Boolean = false,
    val manualWhiteBalance: Boolean = false,
    val isoRange: Pair<Int, Int>? = null,
    val exposureRangeNs: Pair<Long, Long>? = null,
    val minFocusDiopters: Float = 0f,
    val evRange: Pair<Int, Int> = 0 to 0,
    val evStep: Float = 0f,
    val tenBitSensor: Boolean = false,
    val emulator: Boolean = false,
) {
    // True when any non-SDR dynamic range offers at least one video quality.
    val hdrVideo: Boolean get() = videoQualities.any { (label, qualities) -> label != "sdr" && qualities.isNotEmpty() }
}
