/*
 * Carries one camera setup as plain values, plus a list of the features left off and the reason
 * for each.
 */
package app.momentum.account

data class CameraPlan(
    val mode: String,
    val extension: String?,
    val stillFormat: String,
    val captureMode: String,
    val flash: String,
    val lowLight: Boolean,
    val dynamicRange: String,
    val quality: String,
    val fps: Int,
    val videoStabilization: Boolean,
    val previewStabilization: Boolean,
    val slowFps: Int?,
    val audio: Boolean,
    val manual: Boolean,
    val off: List<Off>,
) {
    /**
     * Both fields are free-form strings, and nothing here checks them against the plan's other
     * fields.
     */
    data class Off(val feature: String, val reason: String)
}
