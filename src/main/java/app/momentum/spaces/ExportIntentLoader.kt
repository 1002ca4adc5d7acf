/*
 * Returns the model's export intent, or null if building it throws anything.
 */
package app.momentum.spaces

import android.content.Intent

private class ExportIntentLoader(private val model: FilePreviewViewModel) {
    suspend operator fun invoke(): Intent? = runCatching { model.exportIntent() }.getOrNull()
}
