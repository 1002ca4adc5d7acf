package app.momentum.spaces.reels

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Best-effort decode of a draft's thumbnail, or null when it is missing or decoding fails. */
internal suspend fun loadDraftPreview(f: File): ImageBitmap? =
    runCatching { BitmapFactory.decodeFile(f.path)?.asImageBitmap() }.getOrNull()
