package app.momentum.spaces

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Decodes a cover file from disk to an image bitmap, or null if it can't be decoded. */
fun loadCover(f: File): ImageBitmap? =
    BitmapFactory.decodeFile(f.path)?.asImageBitmap()
