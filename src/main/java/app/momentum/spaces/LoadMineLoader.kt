/*
 * Resolves a preview source to a local file, its MIME type and a display name. Local sources must
 * still exist. Loaded sources come from the cache by key, or are loaded into memory, size-checked
 * and written to a cache slot. Remote sources come from the cache by URL or are downloaded through
 * the model. Failures surface as PreviewError with a translated message.
 */
package app.momentum.spaces

import app.momentum.design.tr
import java.io.File
import java.util.concurrent.CancellationException

// Largest loaded file that is cached for preview (150 MiB).
private const val MAX_LOADED_BYTES = 157_286_400L

// Resolves a preview source to its local file, MIME type and display name.
private class LoadMineLoader(
    private val source: PreviewSource,
    private val model: FilePreviewViewModel,
) {
    suspend operator fun invoke(): Triple<File, String?, String> = when (val source = source) {
        is PreviewSource.Local -> {
            // isFile is false for a deleted path and for a directory, so both are rejected.
            if (!source.file.isFile) throw PreviewError(tr("This file isn't on this phone any more."))
            Triple(source.file, source.mime, source.name ?: source.file.name)
        }
        is PreviewSource.Loaded -> Triple(
            model.cache.cached(source.key) ?: run {
                val bytes = try {
                    source.load()
                } catch (e: PreviewError) {
                    throw e
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Long messages are replaced by a generic one.
                    throw PreviewError(
                        e.message?.takeIf { it.length < 160 } ?: tr("Couldn't open this file. Try again.")
                    )
                }
                // The check runs only after the whole array is in memory; for example, a 200 MiB
                // load exceeds 157,286,400 bytes and is rejected.
                if (bytes.size > MAX_LOADED_BYTES) {
                    throw PreviewError(
                        tr(
                            "This file is too large to open here (over {0}).",
                            FileTypes.sizeLabel(MAX_LOADED_BYTES),
                        )
                    )
                }
                model.write(model.cache.slot(source.key, source.name), bytes)
            },
            source.mime,
            source.name,
        )
        is PreviewSource.Remote -> {
            // A MIME type declared on the source wins over the server-reported type.
            model.cache.cached(source.url)
                ?.let { Triple(it, source.mime, it.name) }
                ?: model.download(source).let { (file, serverType) ->
                    Triple(file, source.mime ?: serverType, file.name)
                }
        }
        else -> throw PreviewError(tr("Can't preview this file"))
    }
}
