/*
 * Probes one camera lens, picked by the facing names "front" or "back", and turns what CameraX and
 * the raw Camera2 characteristics report into a single CameraCaps record. probe drives the work:
 * it resolves the selector, reads CameraInfo and characteristics, then derives each capability
 * field. qualityName, quality and dynamicRange translate between CameraX types and the string
 * names stored in CameraCaps. The object-level map opticalStabilisation is shared state that probe
 * writes as a side effect, so it holds entries only for lenses already probed.
 */
package app.momentum.spaces.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExperimentalZeroShutterLag
import androidx.camera.core.ImageCapture
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.Recorder
import app.momentum.account.CameraCaps

/**
 * Device-capability probing.
 *
 * [probe] maps one lens to a [CameraCaps] row, querying CameraX and, through Camera2 interop, the
 * camera characteristics CameraX does not expose (stabilization modes, AWB modes, the sensor
 * sensitivity / exposure / focus ranges). Most lookups are null-checked or runCatching-wrapped so an
 * absent key or a failing query degrades to its not-supported value.
 *
 * Optical-stabilisation support found while probing is kept per lens in [opticalStabilisation].
 */
object CameraProbe {
    // Lens-facing name -> CameraSelector, so call sites speak the capability-model vocabulary.
    fun selector(facing: String): CameraSelector =
        if (facing == "front") CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA

    // An emulator lacks the camera HAL / vendor extensions, so a camera-dependent property can be a
    // probe artifact rather than a real device capability.
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.contains("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("sdk_gphone") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.MODEL.contains("ATD") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("goldfish")

    // Optical-stabilisation support, keyed by lens facing name. Written during [probe].
    val opticalStabilisation = mutableMapOf<String, Boolean>()

    // CameraX extension name -> mode constant.
    val EXTENSIONS = mapOf(
        "auto" to ExtensionMode.AUTO,
        "hdr" to ExtensionMode.HDR,
        "night" to ExtensionMode.NIGHT,
        "bokeh" to ExtensionMode.BOKEH,
        "face_retouch" to ExtensionMode.FACE_RETOUCH,
    )

    /**
     * Returns null when the lens is absent or its CameraInfo cannot be read; otherwise it always
     * returns a record, with unreadable values falling back to defaults.
     */
    @OptIn(ExperimentalCamera2Interop::class, ExperimentalZeroShutterLag::class)
    fun probe(context: Context, provider: ProcessCameraProvider, ext: ExtensionsManager?, facing: String): CameraCaps? {
        val sel = selector(facing)
        // A throwing hasCamera counts as no camera, so the probe ends with null instead of
        // propagating the error.
        if (!runCatching { provider.hasCamera(sel) }.getOrDefault(false)) return null
        val info = runCatching { provider.getCameraInfo(sel) }.getOrNull() ?: return null
        // Camera2 interop can fail; c2 stays null then, and every ch lookup below yields null.
        val c2 = runCatching { Camera2CameraInfo.from(info) }.getOrNull()
        // Returns null when c2 is null, when the key is absent, or when the read throws, so
        // callers only supply their own default.
        fun <T : Any> ch(key: CameraCharacteristics.Key<T>): T? = runCatching { c2?.getCameraCharacteristic(key) }.getOrNull()

        val capabilities = ch(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.toList() ?: emptyList()
        val smap = ch(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // The max spans both the regular and the high-resolution JPEG output sizes, so a sensor whose
        // top size appears only in the high-resolution list reports it too.
        val jpegSizes =
            (runCatching { smap?.getOutputSizes(ImageFormat.JPEG)?.toList() }.getOrNull() ?: emptyList()) +
                (runCatching { smap?.getHighResolutionOutputSizes(ImageFormat.JPEG)?.toList() }.getOrNull() ?: emptyList())
        // Area is computed as a Long so the product cannot overflow Int. For example, 4000x3000
        // (12,000,000) beats 4032x2268 (9,144,576), giving maxStill = (4000, 3000); an empty list
        // gives null.
        val maxSize = jpegSizes.maxByOrNull { it.width.toLong() * it.height }
            ?.let { it.width to it.height }
        // Any failure leaves an empty set, which makes ultraHdr, raw and rawPlusJpeg all false.
        val imageFormats = runCatching { ImageCapture.getImageCaptureCapabilities(info).supportedOutputFormats }
            .getOrNull() ?: emptySet()

        // Recorder qualities are probed per dynamic range.
        val zoomState = info.zoomState.value
        val videoCaps = runCatching { Recorder.getVideoCapabilities(info) }.getOrNull()
        val dynamicRangeNames = mapOf(
            "sdr" to DynamicRange.SDR,
            "hlg" to DynamicRange.HLG_10_BIT,
            "hdr10" to DynamicRange.HDR10_10_BIT,
            "hdr10plus" to DynamicRange.HDR10_PLUS_10_BIT,
            "dolby" to DynamicRange.DOLBY_VISION_10_BIT,
        )
        val supportedDynamicRanges = videoCaps?.supportedDynamicRanges ?: emptySet()
        // Only ranges the recorder lists as supported are queried. A range whose qualities all map
        // to null through qualityName is dropped, so each key in the result has a non-empty list,
        // e.g. "sdr" to ["uhd", "fhd", "hd"].
        val videoQualitiesByDynamicRange = dynamicRangeNames.entries.mapNotNull { (name, dr) ->
            if (dr !in supportedDynamicRanges) return@mapNotNull null
            val qualities = (runCatching { videoCaps?.getSupportedQualities(dr) }.getOrNull() ?: emptyList())
                .mapNotNull { qualityName(it) }
            if (qualities.isEmpty()) null else name to qualities
        }.toMap()

        // Only the upper fps bound of each range is kept. maxFps later takes the largest, or 30 if
        // there are none.
        val fpsRanges = (runCatching { info.supportedFrameRateRanges }.getOrNull() ?: emptySet())
            .map { it.upper }

        // High-speed frame rates (120 fps and up) are listed only when the high-speed recorder
        // reports SDR qualities.
        val highSpeedCaps = runCatching { Recorder.getHighSpeedVideoCapabilities(info) }.getOrNull()
        val highSpeedFps = if (highSpeedCaps != null && highSpeedCaps.getSupportedQualities(DynamicRange.SDR).isNotEmpty()) {
            runCatching {
                // Ranges [30,120], [120,120] and [240,240] give uppers 120, 120 and 240. After
                // filtering, de-duplicating and sorting, the result is [120, 240].
                smap?.getHighSpeedVideoFpsRanges()?.map { it.upper }?.filter { it >= 120 }?.distinct()?.sorted()
            }.getOrNull() ?: emptyList()
        } else emptyList()

        // These mode lists come from characteristics and default to empty, so a missing key reads
        // as "no such mode".
        val stabModes = ch(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)?.toList() ?: emptyList()
        val opticalModes = ch(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)?.toList() ?: emptyList()
        val awbModes = ch(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)?.toList() ?: emptyList()
        val exposureState = info.exposureState

        // Without an ExtensionsManager no extension is reported. Otherwise each EXTENSIONS entry
        // is tried for this selector, and a throwing check counts as unavailable.
        val extensionNames = if (ext == null) emptySet() else buildSet {
            for ((name, mode) in EXTENSIONS) {
                if (runCatching { ext.isExtensionAvailable(sel, mode) }.getOrDefault(false)) add(name)
            }
        }

        // Several fields combine two sources. raw accepts either RAW or RAW_JPEG output.
        // videoStabilization is true if the recorder or the characteristic ON mode allows it.
        // previewStabilization and tenBitSensor also require SDK 33 or later. manualWhiteBalance
        // needs both the post-processing capability and AWB OFF. Zoom defaults to 1f when there is
        // no zoom state yet.
        val caps = CameraCaps(
            sdk = Build.VERSION.SDK_INT,
            facing = facing,
            hasFrontCamera = runCatching { provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) }.getOrDefault(false),
            hasFlash = info.hasFlashUnit(),
            extensions = extensionNames,
            maxStill = maxSize,
            ultraHdr = imageFormats.contains(ImageCapture.OUTPUT_FORMAT_JPEG_ULTRA_HDR),
            raw = imageFormats.contains(ImageCapture.OUTPUT_FORMAT_RAW) || imageFormats.contains(ImageCapture.OUTPUT_FORMAT_RAW_JPEG),
            rawPlusJpeg = imageFormats.contains(ImageCapture.OUTPUT_FORMAT_RAW_JPEG),
            zsl = runCatching { info.isZslSupported }.getOrDefault(false),
            lowLightBoost = runCatching { info.isLowLightBoostSupported }.getOrDefault(false),
            maxZoom = zoomState?.maxZoomRatio ?: 1f,
            minZoom = zoomState?.minZoomRatio ?: 1f,
            logicalMultiCamera = runCatching { info.isLogicalMultiCameraSupported }.getOrDefault(false),
            physicalCameras = runCatching { info.physicalCameraInfos.size }.getOrDefault(0),
            videoQualities = videoQualitiesByDynamicRange,
            maxFps = fpsRanges.maxOrNull() ?: 30,
            highSpeedFps = highSpeedFps,
            videoStabilization = runCatching { videoCaps != null && videoCaps.isStabilizationSupported }.getOrDefault(false) || stabModes.contains(CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON),
            previewStabilization = Build.VERSION.SDK_INT >= 33 && stabModes.contains(CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION),
            manualSensor = capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR),
            manualWhiteBalance = capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING) && awbModes.contains(CameraCharacteristics.CONTROL_AWB_MODE_OFF),
            isoRange = ch(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.let { it.lower to it.upper },
            exposureRangeNs = ch(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.let { it.lower to it.upper },
            minFocusDiopters = ch(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f,
            evRange = exposureState.exposureCompensationRange.let { it.lower to it.upper },
            evStep = exposureState.exposureCompensationStep.toFloat(),
            tenBitSensor = Build.VERSION.SDK_INT >= 33 && capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DYNAMIC_RANGE_TEN_BIT),
            emulator = isEmulator(),
        )
        // Only true is written, and only after the record is built. A lens without optical ON mode
        // leaves the map unchanged for its facing.
        if (CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON in opticalModes) opticalStabilisation[facing] = true
        return caps
    }

    /**
     * Inverse of quality for these four values. Any other Quality gives null, which removes it
     * from the per-range quality lists.
     */
    fun qualityName(q: Quality): String? = when (q) {
        Quality.UHD -> "uhd"
        Quality.FHD -> "fhd"
        Quality.HD -> "hd"
        Quality.SD -> "sd"
        else -> null
    }

    /**
     * Any unrecognised name, including "fhd" itself, selects FHD, so quality(qualityName(q))
     * returns q for the four named qualities.
     */
    fun quality(name: String): Quality = when (name) {
        "uhd" -> Quality.UHD
        "hd" -> Quality.HD
        "sd" -> Quality.SD
        else -> Quality.FHD
    }

    // A dynamic-range name to bind with: an unknown value records SDR.
    fun dynamicRange(name: String): DynamicRange = when (name) {
        "hlg" -> DynamicRange.HLG_10_BIT
        "hdr10" -> DynamicRange.HDR10_10_BIT
        else -> DynamicRange.SDR
    }
}
