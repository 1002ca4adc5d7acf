package app.momentum.spaces

import androidx.compose.runtime.staticCompositionLocalOf

/** The file preview the screens open files in; null where previews are off. */
val LocalFilePreview = staticCompositionLocalOf<FilePreviewViewModel?> { null }
