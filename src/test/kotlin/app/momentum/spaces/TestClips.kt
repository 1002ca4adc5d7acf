package app.momentum.spaces

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.util.ListenerSet
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Clips a test makes. A phone's media parsers can't run here, so a short text file
 * `clip <durationMs> <width> <height>` stands for a video, and [ShadowTestClips] reads it where
 * MediaMetadataRetriever would read the MP4 (add it to the test class's `@Config(shadows = …)`).
 */
object TestClips {
    fun make(name: String, durationMs: Long, width: Int = 1080, height: Int = 1920): Uri =
        Uri.fromFile(File(ShellStart.app.cacheDir, "test-clips/$name").apply {
            parentFile!!.mkdirs()
            writeText("clip $durationMs $width $height")
        })
}

@Implements(MediaMetadataRetriever::class)
class ShadowTestClips : ShadowMediaMetadataRetriever() {
    private var clip: List<String>? = null

    @Implementation
    override fun setDataSource(path: String) {
        clip = File(path).takeIf { it.isFile && it.length() < 100 }?.readText()?.split(' ')?.takeIf { it[0] == "clip" }
        if (clip == null) super.setDataSource(path)
    }

    @Implementation
    override fun extractMetadata(keyCode: Int): String? {
        val c = clip ?: return super.extractMetadata(keyCode)
        return when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> c[1]
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> c[2]
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> c[3]
            else -> null
        }
    }

    /** A frame of a test clip: one colour, picked by where in the clip it is. */
    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val c = clip ?: return super.getFrameAtTime(timeUs, option)
        return Bitmap.createBitmap(c[2].toInt() / 8, c[3].toInt() / 8, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(if (timeUs < 1_000_000) 0xFF3366CC.toInt() else 0xFFCC6633.toInt()) }
    }
}

/**
 * The test host's ImageDecoder shadow lacks SDK 35's file-descriptor entry (`nCreate(fd, length, …)`), so a
 * photo opened from a file decodes to nothing here; this one reads that file through the shadow's stream entry.
 */
@Implements(ImageDecoder::class)
class ShadowTestImageDecoder : ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder? =
            ShadowImageDecoder::class.java.getDeclaredMethod(
                "nCreate", InputStream::class.java, ByteArray::class.java, Boolean::class.javaPrimitiveType, ImageDecoder.Source::class.java,
            ).apply { isAccessible = true }.invoke(null, FileInputStream(fd), ByteArray(8192), preferAnimation, source) as ImageDecoder?
    }
}

/**
 * The encoder: media3 Transformer can't run here (add `instrumentedPackages = ["androidx.media3.transformer"]`).
 * Handed a photo to hold for a time, it writes the test clip that stands for the video it would make
 * (see [TestClips]: the time it was asked for, the photo's size) and reports the export done, as the real one does, later on its looper.
 */
@Implements(Transformer::class)
class ShadowTestTransformer {
    @RealObject
    private lateinit var real: Transformer

    @Implementation
    fun start(composition: Composition, path: String) {
        val still = composition.sequences[0].editedMediaItems[0].mediaItem.localConfiguration!!
        val photo = ImageIO.read(File(still.uri.path!!))
        File(path).writeText("clip ${still.imageDurationMs} ${photo.width} ${photo.height}")
        @Suppress("UNCHECKED_CAST")
        val listeners = Transformer::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(real) as ListenerSet<Transformer.Listener>
        Handler(Looper.getMainLooper()).post { listeners.sendEvent(C.INDEX_UNSET) { it.onCompleted(composition, ExportResult.Builder().build()) } }
    }
}
