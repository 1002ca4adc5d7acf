package app.momentum.spaces.camera

import android.content.Context
import android.content.Intent

/**
 * What to pull up, and how. Travels to the camera screen as one `Intent`.
 */
data class CameraOptions(
    val preset: CameraPreset,
    /** Text shown with the camera before capturing. */
    val prompt: String? = null,
    /** Whether the result opens in the editor. */
    val edit: Boolean = preset.editKind != null,
    /** Which editor the result opens in. */
    val editKind: String? = preset.editKind,
    /** Allow picking from the library instead of only the captured photo/video. */
    val allowGallery: Boolean = true,
    /** Cap for video capture, in seconds, or `null` for none. */
    val maxVideoSeconds: Int? = if (preset == CameraPreset.REEL) 60 else null,
    /** Lens to open on; defaults to the preset's. */
    val facing: String = preset.facing,
) {
    /**
     * The extra keys must match those read back in from().
     */
    fun toIntent(context: Context): Intent =
        Intent(context, MomentumCameraActivity::class.java)
            .putExtra("preset", preset.name)
            .putExtra("prompt", prompt)
            .putExtra("edit", edit)
            .putExtra("editKind", editKind)
            .putExtra("gallery", allowGallery)
            .putExtra("maxVideo", maxVideoSeconds ?: 0)
            .putExtra("facing", facing)

    companion object {
        fun from(i: Intent): CameraOptions {
            // A missing or unknown preset name falls back to PHOTO instead of throwing.
            val preset = runCatching {
                CameraPreset.valueOf(i.getStringExtra("preset") ?: "PHOTO")
            }.getOrDefault(CameraPreset.PHOTO)
            return CameraOptions(
                preset = preset,
                prompt = i.getStringExtra("prompt"),
                edit = i.getBooleanExtra("edit", preset.editKind != null),
                editKind = i.getStringExtra("editKind") ?: preset.editKind,
                allowGallery = i.getBooleanExtra("gallery", true),
                maxVideoSeconds = i.getIntExtra("maxVideo", 0).takeIf { it > 0 },
                facing = i.getStringExtra("facing") ?: preset.facing,
            )
        }
    }
}
