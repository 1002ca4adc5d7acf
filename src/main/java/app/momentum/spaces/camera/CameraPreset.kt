package app.momentum.spaces.camera

/**
 * Which kind of capture a camera launch is for. Presets bundle the options together so they
 * stay coherent — `QR` never offers video modes it cannot use.
 */
enum class CameraPreset(
    /** "front" or "back" — the lens the viewfinder opens on. */
    val facing: String,
    /** Capture modes offered, in order. */
    val modes: List<String>,
    /** Aspect ratio of the capture. */
    val aspect: String,
    /** On-frame guidance drawn over the preview. Null = no overlay. */
    val guide: String?,
    /** Editor kind for the result, or null. */
    val editKind: String?,
    /** Whether the full set of camera controls is offered. */
    val fullPower: Boolean,
    /** Whether shutter is press-and-hold for video rather than tap. */
    val holdForVideo: Boolean,
    /** Gallery surface this preset can pick from instead of capturing. */
    val gallery: String?,
) {
    /**
     * Arguments follow the constructor order: facing, modes, aspect, guide, editKind, fullPower,
     * holdForVideo, gallery. PHOTO is the only preset with holdForVideo set.
     */
    PHOTO("back", listOf("photo", "video", "pro"), "4:3", null, "feed", true, true, "any"),
    VIDEO("back", listOf("video", "slowmo", "photo"), "16:9", null, null, true, false, "video"),
    REEL("back", listOf("video", "slowmo"), "9:16", null, null, true, false, "video"),
    SELFIE_PROFILE("front", listOf("photo"), "1:1", "circle", "profile", true, false, "image"),
    DOCUMENT("back", listOf("photo"), "4:3", "page", "document", false, false, "image"),
    /**
     * Offers only "scan", has no editor and cannot record video.
     */
    QR("back", listOf("scan"), "4:3", "qr", null, false, false, "image"),
    PRODUCT("back", listOf("photo", "pro"), "1:1", "square", "product", true, false, "image"),
    ID_CARD("back", listOf("photo"), "4:3", "card", null, false, false, "image"),
}
