package app.momentum.account

/**
 * What the user asked for, before the planner looks at the hardware.
 */
data class CameraRequest(
    /** Capture mode: photo, video, pro or slowmo. */
    val mode: String = "photo",
    /** Front or back lens group. */
    val facing: String = "back",
    /** Maker mode token ("auto", "hdr", "night", …) or null. */
    val extension: String? = null,
    /** Flash policy: off / auto / on (front cameras without a flash get a screen flash for stills). */
    val flash: String = "off",
    /** Ultra HDR stills requested (planner drops it where unsupported). */
    val ultraHdr: Boolean = true,
    /** RAW (DNG) capture requested. */
    val raw: Boolean = false,
    /** Low-light boost requested. */
    val lowLight: Boolean = false,
    /** 10-bit HDR video. */
    val hdrVideo: Boolean = false,
    /** Requested quality tier: uhd / fhd / hd / sd. */
    val quality: String = "fhd",
    /** Requested video frame rate. */
    val fps: Int = 30,
    /** Video stabilisation requested. */
    val stabilization: Boolean = true,
    /** Requested slow-motion frame rate. */
    val slowFps: Int = 120,
)
