/*
 * Turns a capture request and a device's capabilities into one resolved camera plan, recording
 * each dropped or changed setting in a list of reasons. plan runs its stages in a fixed order:
 * mode, maker mode, RAW or Ultra HDR, still format, flash, latency, video range and rates,
 * stabilisation, then low-light boost. Later stages read what earlier ones settled, such as
 * isStill, the surviving extension, fileFormat, flash and range, so reordering stages changes
 * results. The remaining helpers build UI choices from the same capabilities and turn a colour
 * temperature into white-balance gains.
 */
package app.momentum.account

import kotlin.math.ln
import kotlin.math.pow

/**
 * Resolves what the user asked for ([CameraRequest]) against what the device
 * can do ([CameraCaps]) into what will actually happen ([CameraPlan]), naming
 * every downgrade together with its reason.
 */
object CameraPlanner {

    /**
     * Each stage reads only the request, the capabilities and values already fixed above it.
     */
    fun plan(caps: CameraCaps, req: CameraRequest): CameraPlan {
        // Entries are appended in stage order, and each when records at most one reason for its
        // setting.
        val off = mutableListOf<CameraPlan.Off>()

        // --- Mode: Pro needs MANUAL_SENSOR, slow motion needs high-speed video ---
        val mode = when {
            // Only pro and slowmo are checked; any other mode string passes through unchanged.
            req.mode == "pro" && !caps.manualSensor -> {
                off += CameraPlan.Off("pro", "This camera has no manual controls (MANUAL_SENSOR). Exposure compensation still works.")
                "photo"
            }
            req.mode == "slowmo" && caps.highSpeedFps.isEmpty() -> {
                off += CameraPlan.Off("slowmo", "This camera has no high-speed video.")
                "video"
            }
            else -> req.mode
        }
        val isStill = mode == "photo" || mode == "pro"
        val isPro = mode == "pro"

        // --- Maker mode: photo only, exclusive, must be listed as offered ---
        var extension = req.extension
        if (extension != null) {
            when {
                // Only the first failing check is reported, and the extension is cleared so that
                // later stages treat it as absent.
                !isStill -> { off += CameraPlan.Off("extension", "Maker modes are for photos only."); extension = null }
                isPro -> { off += CameraPlan.Off("extension", "Maker modes can't be combined with Pro controls."); extension = null }
                extension !in caps.extensions -> { off += CameraPlan.Off("extension", "This phone doesn't offer that mode."); extension = null }
            }
        }

        // --- Ultra HDR / RAW (stills; RAW can't coexist with an extension) ---
        var rawOn = false
        var ultraHdrOn = false
        if (isStill) {
            when {
                req.raw && extension != null -> off += CameraPlan.Off("raw", "RAW can't be combined with a maker mode.")
                // RAW is dropped here but Ultra HDR can still turn on silently, without its own
                // reason being recorded.
                req.raw && !(caps.raw) -> { off += CameraPlan.Off("raw", "This camera doesn't capture RAW (DNG)."); ultraHdrOn = canUltraHdr(caps) && req.ultraHdr }
                req.raw -> rawOn = true
                // The reason is recorded only if Ultra HDR would otherwise have worked, so an
                // unsupported device gets no misleading message.
                req.ultraHdr && extension != null -> { if (canUltraHdr(caps)) off += CameraPlan.Off("ultra_hdr", "Ultra HDR is off while a maker mode is on."); ultraHdrOn = false }
                req.ultraHdr && !(canUltraHdr(caps)) -> { off += CameraPlan.Off("ultra_hdr", if (caps.sdk < 34) "Ultra HDR photos need Android 14." else "This camera doesn't capture Ultra HDR."); ultraHdrOn = false }
                req.ultraHdr -> ultraHdrOn = true
            }
        }
        // RAW outranks Ultra HDR; for example, rawOn with rawPlusJpeg gives "raw_jpeg", and
        // neither flag gives "jpeg".
        val fileFormat = when {
            rawOn && caps.rawPlusJpeg -> "raw_jpeg"
            rawOn -> "raw"
            ultraHdrOn -> "ultra_hdr"
            else -> "jpeg"
        }

        // --- Flash ---
        var flash = req.flash
        // An "off" request skips every flash rule; a front camera without a flash silently gets a
        // screen flash for stills.
        if (flash != "off") when {
            // Without a front flash, stills fall back to a screen flash
            req.facing == "front" && !caps.hasFlash -> {
                if (isStill) flash = "screen"
                else { off += CameraPlan.Off("flash", "The front camera has no light for video."); flash = "off" }
            }
            !caps.hasFlash -> { off += CameraPlan.Off("flash", "This camera has no flash."); flash = "off" }
            // This branch is reached only when the camera has a flash.
            !isStill && req.flash == "auto" -> flash = "on" // auto becomes on for video
        }

        // --- Capture latency mode ---
        val latencyMode = when {
            !isStill -> "quality"
            // Zero shutter lag is chosen only for a plain JPEG still with no extension and the
            // flash off.
            caps.zsl && extension == null && ultraHdrOn.not() && fileFormat == "jpeg" &&
                flash != "on" && flash != "auto" && flash != "screen" -> "zsl"
            else -> "quality"
        }

        // --- Video quality / dynamic range ---
        var quality = req.quality
        var fps = req.fps
        var range = "sdr"
        var slowFps: Int? = null
        if (mode == "video") {
            if (req.hdrVideo) {
                // HLG is preferred over HDR10, and the chosen range then selects which quality
                // list applies.
                range = listOf("hlg", "hdr10").firstOrNull { caps.videoQualities[it].orEmpty().isNotEmpty() }
                    ?: run { off += CameraPlan.Off("hdr_video", "This camera doesn't record 10-bit HDR video."); "sdr" }
            }
            // Quality: step down to the nearest offered quality
            val available = caps.videoQualities[range].orEmpty()
            // When the list for this range is empty, the requested quality is kept unchanged.
            if (available.isNotEmpty() && quality !in available) {
                // For example, asking for uhd when fhd and hd are offered gives fhd. Asking for
                // fhd when only uhd is offered finds nothing lower and falls back to uhd. An
                // unknown tier maps to index 0.
                val want = qualityOrder.indexOf(quality).coerceAtLeast(0)
                val pick = qualityOrder.drop(want).firstOrNull { it in available } ?: available.first()
                off += CameraPlan.Off("quality", "${label(quality)} isn't offered${if (range != "sdr") " in HDR" else ""}; using ${label(pick)}.")
                quality = pick
            }
            if (fps > 30) {
                // If the rate is too high, it falls to 30 or maxFps, whichever is lower, but never
                // below 24; for example, a 60 fps request with maxFps 30 gives 30.
                if (caps.maxFps < fps) { off += CameraPlan.Off("fps", "This camera records at most ${caps.maxFps} fps."); fps = minOf(30, caps.maxFps).coerceAtLeast(24) }
                else if (range != "sdr") { off += CameraPlan.Off("fps", "HDR video records at 30 fps here.") ; fps = 30 }
            }
        } else if (mode == "slowmo") {
            // Pick the closest offered rate (not the highest)
            slowFps = caps.highSpeedFps.minByOrNull { kotlin.math.abs(it - req.slowFps) }
            // slowFps is never null here, because mode stays slowmo only when highSpeedFps is
            // non-empty. Ties go to the rate listed first; for example, a 200 request against 120
            // and 240 gives 240.
            if (slowFps != req.slowFps) off += CameraPlan.Off("slow_fps", "${req.slowFps} fps isn't offered; using $slowFps fps.")
            // Only a reason is added here; range is already sdr for slow motion.
            if (req.hdrVideo) {
                off += CameraPlan.Off("hdr_video", "Slow motion records in SDR.")
            }
            // Slow motion caps 4K at 1080p; other tiers pass through.
            quality = if (quality == "uhd") "fhd" else quality
            fps = slowFps ?: 120
        } else {
            // Stills have no video quality and a fixed frame rate.
            quality = ""
            fps = 30
        }

        // --- Stabilisation ---
        val stabilizeRequested = req.stabilization && mode != "slowmo"
        val videoStab = mode == "video" && stabilizeRequested && caps.videoStabilization
        // Preview stabilisation can also apply to photos, but never in pro mode or with a maker
        // mode.
        val previewStab = stabilizeRequested && caps.previewStabilization && mode != "pro" && extension == null
        // No reason is recorded if only preview stabilisation exists, since video still gets a
        // stabilised preview.
        if (req.stabilization && mode == "video" && !caps.videoStabilization && !caps.previewStabilization) {
            off += CameraPlan.Off("stabilization", "This camera has no video stabilisation.")
        }

        // --- Low-light boost ---
        val lowLight = req.lowLight
        // The first blocking cause found is the one reported; pro mode turns the boost off without
        // a reason.
        val lowLightOn = when {
            !lowLight -> false
            !caps.lowLightBoost -> {
                off += CameraPlan.Off("low_light", if (caps.sdk < 35) "Low-light boost needs Android 15." else "This camera has no low-light boost.")
                false
            }
            extension != null -> { off += CameraPlan.Off("low_light", "Low-light boost is off while a maker mode is on."); false }
            range != "sdr" -> { off += CameraPlan.Off("low_light", "Low-light boost can't run with HDR video."); false }
            // This checks fps after the video rate clamp above has run.
            fps > 30 || mode == "slowmo" -> { off += CameraPlan.Off("low_light", "Low-light boost runs at 30 fps or less."); false }
            isPro -> false
            else -> true
        }

        // Audio is recorded only in plain video mode, never in slow motion.
        return CameraPlan(
            mode = mode,
            extension = extension,
            stillFormat = fileFormat,
            captureMode = latencyMode,
            flash = flash,
            lowLight = lowLightOn,
            dynamicRange = range,
            quality = quality,
            fps = fps,
            videoStabilization = videoStab,
            previewStabilization = previewStab,
            slowFps = slowFps,
            audio = mode == "video",
            manual = isPro,
            off = off,
        )
    }

    /** Ultra HDR needs Android 14 and camera support. */
    fun canUltraHdr(caps: CameraCaps): Boolean = caps.sdk >= 34 && caps.ultraHdr

    /**
     * Ordered from highest to lowest tier, which the step-down search relies on.
     */
    private val qualityOrder = listOf("uhd", "fhd", "hd", "sd")

    // ----- UI helpers -----

    fun label(quality: String): String = when (quality) {
        "uhd" -> "4K"; "fhd" -> "1080p"; "hd" -> "720p"; "sd" -> "480p"; else -> quality
    }

    /** Offered maker modes in display order. */
    fun extensionsShown(caps: CameraCaps): List<String> =
        EXTENSION_ORDER.filter { it in caps.extensions }

    /** Zoom chips: a wide chip when the minimum zoom is below 1x, then 1x and
     *  the preset steps the maximum zoom reaches. */
    fun zoomChips(caps: CameraCaps): List<Float> {
        val chips = mutableListOf<Float>()
        // For example, a minZoom of 0.4 gives a 0.5 chip, 0.6 gives 0.6, and 0.97 gives no wide
        // chip.
        if (caps.minZoom < 0.95f) chips += if (caps.minZoom <= 0.5f) 0.5f else (Math.round(caps.minZoom * 10) / 10f)
        chips += 1f
        // The 0.01 tolerance keeps, for example, the 10x chip when maxZoom is 9.995.
        chips += listOf(2f, 3f, 5f, 10f).filter { it <= caps.maxZoom + 0.01f }
        return chips
    }

    val EXTENSION_ORDER = listOf("auto", "hdr", "night", "bokeh", "face_retouch")

    // Standard shutter stops within the camera's exposure range
    fun shutterSteps(caps: CameraCaps): List<Long> {
        // With no exposure range there are no steps; the bounds are inclusive.
        val (min, max) = caps.exposureRangeNs ?: return emptyList()
        return listOf(
            1_000_000_000L / 8000, 1_000_000_000L / 4000, 1_000_000_000L / 2000, 1_000_000_000L / 1000,
            1_000_000_000L / 500, 1_000_000_000L / 250, 1_000_000_000L / 125, 1_000_000_000L / 60,
            1_000_000_000L / 30, 1_000_000_000L / 15, 1_000_000_000L / 8,
            1_000_000_000L / 4, 1_000_000_000L / 2, 1_000_000_000L,
        ).filter { it in min..max }
    }

    fun isoSteps(caps: CameraCaps): List<Int> {
        // With no ISO range there are no steps; the bounds are inclusive.
        val (min, max) = caps.isoRange ?: return emptyList()
        return listOf(50, 100, 200, 400, 800, 1600, 3200, 6400, 12800).filter { it in min..max }
    }

    /** Shutter as EXIF writes it, rounded to the nearest whole denominator. */
    fun shutterLabel(ns: Long): String =
        if (ns >= 1_000_000_000L) "${ns / 1_000_000_000L}\""
        else "1/" + Math.round(1e9 / ns)

    /** Kelvin → per-channel RGGB white-balance gains. */
    fun kelvinGains(kelvin: Int): FloatArray {
        // t is in hundreds of kelvin, between 20 and 100. For example, 6500 K gives r=255, g≈254.1
        // and b≈250.0, so the gains are about 0.997, 1, 1 and 1.016.
        val t = kelvin.coerceIn(2000, 10000) / 100.0
        // Each channel stays at least 1, so dividing green by it never divides by zero.
        val r = if (t <= 66) 255.0 else (329.698727446 * (t - 60).pow(-0.1332047592)).coerceIn(1.0, 255.0)
        val g = (if (t <= 66) 99.4708025861 * ln(t) - 161.1195681661
        else 288.1221695283 * (t - 60).pow(-0.0755148492)).coerceIn(1.0, 255.0)
        val b = when {
            t >= 66 -> 255.0
            t <= 19 -> 1.0
            else -> (138.5177312231 * ln(t - 10) - 305.0447927307).coerceIn(1.0, 255.0)
        }
        // Gains relative to green; channels listed R, G(even), G(odd), B
        return floatArrayOf((g / r).toFloat(), 1f, 1f, (g / b).toFloat())
    }
}
