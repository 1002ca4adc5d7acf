/*
 * Turns a ReelEdit into a Media3 Composition and exports it with Transformer. build makes one
 * sequence of clips and up to two audio-only sequences, one for looping music and one for a
 * voice-over, then adds frame-rate, overlay and HDR settings for the whole composition. probe,
 * hasAudio and audioDurationMs read clip metadata and fall back to defaults when a read fails.
 * silence writes one WAV file to the cache, and build cuts its silent gaps from that file. export
 * takes a built Composition, writes it to a temporary file and renames that file to the output
 * only on success.
 */
package app.momentum.spaces.reels

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.audio.SpeedProvider
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.RgbMatrix
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.EncoderUtil
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings

import app.momentum.account.PhotoLook
import app.momentum.account.ReelClip
import app.momentum.account.ReelEdit
import app.momentum.account.ReelMix
import app.momentum.account.ReelTimeline

import com.google.common.collect.ImmutableList

import java.io.File
import java.io.RandomAccessFile

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Media3 Transformer wiring: builds the multi-item Composition for preview
 *  and export, runs the export operation, probes clip files. */
object ReelComposer {

    /**
     * Ten minutes in milliseconds. This is the default length of the cached silence file and the
     * duration declared for every silence item, so any gap up to this length can be cut from the
     * one file.
     */
    const val SILENCE_MS = 600_000L

    /**
     * Width and height are display size after rotation, and stay 0 when they can't be read. fps is
     * 30 when the file gives no rate.
     */
    data class Probe(
        val durationMs: Long,
        val fps: Int,
        val width: Int,
        val height: Int,
        val hdr: Boolean,
        val hasAudio: Boolean
    )

    /** Reads duration, frame rate, display size, HDR and audio presence of a clip file. */
    fun probe(file: File): Probe {
        /**
         * These defaults are returned unchanged for any value the extractor or the retriever fails
         * to read.
         */
        var durationMs = 0L
        var fps = 30
        var width = 0
        var height = 0
        var hdr = false
        var hasAudio = false

        val ex = MediaExtractor()
        try {
            ex.setDataSource(file.path)
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                // A track with no MIME type is skipped.
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) hasAudio = true
                if (mime.startsWith("video/")) {
                    if (f.containsKey(MediaFormat.KEY_DURATION)) {
                        // The format stores duration in microseconds, so 5,000,000 becomes 5000
                        // ms. If a file has several video tracks, the last one read sets the
                        // value.
                        durationMs = f.getLong(MediaFormat.KEY_DURATION) / 1000L
                    }
                    if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // The frame rate can be stored as an integer or a float. When getInteger
                        // fails, the float is read and truncated, so 29.97 becomes 29.
                        fps = runCatching {
                            f.getInteger(MediaFormat.KEY_FRAME_RATE)
                        }.getOrElse {
                            f.getFloat(MediaFormat.KEY_FRAME_RATE).toInt()
                        }
                    }
                    if (f.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                        val transfer = f.getInteger(MediaFormat.KEY_COLOR_TRANSFER)
                        // Only PQ (ST 2084) and HLG transfers count as HDR. Any other transfer
                        // leaves hdr false.
                        hdr = transfer == MediaFormat.COLOR_TRANSFER_ST2084 ||
                            transfer == MediaFormat.COLOR_TRANSFER_HLG
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            ex.release()
        }

        // Display dimensions account for rotation metadata.
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(file.path)
            val rot = mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toIntOrNull() ?: 0
            val w = mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )?.toIntOrNull() ?: 0
            val h = mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )?.toIntOrNull() ?: 0
            // A 1920x1080 stream with rotation 90 reports 1080x1920, its upright size.
            if (rot == 90 || rot == 270) {
                width = h
                height = w
            } else {
                width = w
                height = h
            }
            // This fallback is used only when the video track gave no duration. The retriever's
            // value is already in milliseconds.
            if (durationMs <= 0L) {
                durationMs = mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                )?.toLongOrNull() ?: 0L
            }
            // The capture rate replaces fps only when it is higher, so a 240 fps slow-motion
            // capture played at 30 reports 240.
            mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE
            )?.toFloatOrNull()?.let { if (it > fps) fps = it.toInt() }
        } catch (_: Exception) {
        } finally {
            runCatching { mmr.release() }
        }

        /**
         * fps is clamped to 1..960, so a rate read as 0 becomes 1.
         */
        return Probe(
            durationMs = durationMs,
            fps = fps.coerceIn(1, 960),
            width = width,
            height = height,
            hdr = hdr,
            hasAudio = hasAudio
        )
    }

    /** Duration from the file's metadata, or 0 when it can't be read. */
    fun audioDurationMs(file: File): Long {
        val mmr = MediaMetadataRetriever()
        var ms = 0L
        try {
            mmr.setDataSource(file.path)
            // A missing or non-numeric duration leaves ms at 0, which callers treat as unknown.
            mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
            )?.toLongOrNull()?.let { ms = it }
        } catch (_: Exception) {
        } finally {
            runCatching { mmr.release() }
        }
        return ms
    }

    /** The look's colour matrix for GL, or null for the original look or
     *  zero strength. */
    fun rgbMatrix(filter: String, strength: Int): FloatArray? {
        // A null result means build adds no Look effect for the clip.
        if (filter == "original" || strength <= 0) return null
        val base = PhotoLook(
            filter = filter, strength = strength.coerceIn(0, 100)
        ).matrix()
        // PhotoLook matrices are row-major with five entries per row
        // (r, g, b, a, offset); the GL RgbMatrix wants a column-major 4x4
        // matrix with the offsets, scaled to 0..1, in the last column.
        val gl = FloatArray(16)
        for (ch in 0 until 3) {
            for (src in 0 until 3) {
                // Row ch, column src of the look becomes column src, row ch of the GL matrix. For
                // example, red's green coefficient base[1] lands at gl[4]. Each look's alpha
                // coefficient, base[ch * 5 + 3], is not copied.
                gl[src * 4 + ch] = base[ch * 5 + src]
            }
            // An offset of 25.5 becomes 0.1 in the fourth column.
            gl[12 + ch] = base[ch * 5 + 4] / 255f
        }
        // Only this alpha entry is set, so the fourth component passes through unchanged and no
        // colour feeds into it.
        gl[15] = 1f
        return gl
    }

    // Mixes mono or stereo input to stereo, scaled by the mixed volume.
    private fun gainMixing(volume: Float): AudioProcessor {
        // One matrix is registered for each input channel count, so a 1-channel or a 2-channel
        // input comes out as stereo at the same constant gain.
        val mixer = ChannelMixingAudioProcessor()
        val v = ReelMix.volume(volume)
        mixer.putChannelMixingMatrix(
            ChannelMixingMatrix.createForConstantGain(1, 2).scaleBy(v)
        )
        mixer.putChannelMixingMatrix(
            ChannelMixingMatrix.createForConstantGain(2, 2).scaleBy(v)
        )
        return mixer
    }

    /** A speed provider with one speed for the whole item. */
    private class ConstantSpeed(private val speed: Float) : SpeedProvider {
        /**
         * TIME_UNSET tells Media3 that the speed never changes after this position.
         */
        override fun getSpeed(positionUs: Long): Float = speed
        override fun getNextSpeedChangeTimeUs(positionUs: Long): Long =
            C.TIME_UNSET
    }

    /**
     * A silent 16-bit mono 16 kHz WAV in the cache, reused while it holds at
     * least [ms] of audio.
     */
    fun silence(context: Context, ms: Long = SILENCE_MS): File {
        // The path is fixed, so every call shares one file. A request longer than the file
        // rewrites it, and a shorter one reuses it.
        val f = File(context.cacheDir, "reels/silence-16k.wav")
        // 32 bytes per millisecond plus the 44-byte header.
        if (f.exists() && f.length() >= 32L * ms + 44L) return f
        f.parentFile?.mkdirs()
        // The default length gives 9,600,000 samples and 19,200,000 data bytes.
        val samples = ms * 16000L / 1000L // 16000 Hz mono, 1000 ms/s
        val dataSize = (samples * 2L).toInt()
        RandomAccessFile(f, "rw").use { raf ->
            raf.setLength(0)
            raf.writeBytes("RIFF")
            // The RIFF size field counts everything after the first 8 bytes: the remaining 36
            // header bytes plus the data.
            raf.le32(36 + dataSize)
            raf.writeBytes("WAVEfmt ")
            raf.le32(16)
            raf.le16(1) // PCM
            raf.le16(1) // mono
            raf.le32(16000)
            // Byte rate is 16,000 samples × 1 channel × 2 bytes. The next two fields are block
            // align (2 bytes) and bits per sample (16).
            raf.le32(32000)
            raf.le16(2)
            raf.le16(16)
            raf.writeBytes("data")
            raf.le32(dataSize)
            // The samples are never written one by one. Setting the length reserves the data area
            // after the header.
            raf.setLength(44L + dataSize) // zeros
        }
        return f
    }

    /**
     * Writes the lowest byte first (little-endian), as WAV requires. For example, 16000 (0x3E80)
     * becomes 80 3E 00 00.
     */
    private fun RandomAccessFile.le32(v: Int) {
        for (i in 0 until 4) write((v shr (8 * i)) and 0xff)
    }

    private fun RandomAccessFile.le16(v: Int) {
        for (i in 0 until 2) write((v shr (8 * i)) and 0xff)
    }

    /**
     * A null endMs sets no end position, so the item plays to the end of the file. The music track
     * relies on this.
     */
    private fun clipped(uri: Uri, startMs: Long, endMs: Long?): MediaItem =
        MediaItem.Builder()
            .setUri(uri)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .apply { endMs?.let { setEndPositionMs(it) } }
                    .build()
            )
            .build()

    /**
     * Returns the Composition used for both preview and export. total drives the music start and
     * the voice-over window.
     */
    fun build(
        context: Context,
        dir: File,
        edit: ReelEdit,
        music: File?,
        withMusic: Boolean = true,
        audioOnly: Boolean = false,
        overlay: Boolean = false,
        preview: Boolean = false
    ): Composition {
        val total = edit.lengthMs
        // Preview renders at a fixed 540x960 instead of the canvas size.
        val (effW, effH) = if (preview) 540 to 960 else edit.canvas.w to edit.canvas.h

        // Anything at or below 0.001 counts as muted. Audio is then removed from every clip, and
        // in audio-only mode every clip becomes silence.
        val keepOriginal = edit.audio.originalVolume > 0.001f
        // The silence file is checked or written on every build, even when no silence item ends up
        // being used.
        val silenceFile = silence(context)

        val videoSeq = edit.clips.map { clip ->
            val file = File(dir, clip.src)
            // Audio-only: a clip whose sound isn't kept becomes shared
            // silence clipped to the clip's length.
            if (audioOnly && (!keepOriginal || !hasAudio(file))) {
                // The declared duration is the whole silence file. The clipping configuration
                // picks the part that is played.
                return@map EditedMediaItem.Builder(
                    clipped(Uri.fromFile(silenceFile), 0, ReelTimeline.lengthOf(clip))
                )
                    .setDurationUs(SILENCE_MS * 1000L)
                    .build()
            }
            val fx = mutableListOf<Effect>()
            if (!audioOnly) {
                // The look goes before Presentation, so the colour is applied before the frame is
                // scaled and cropped to the canvas.
                rgbMatrix(clip.filter, clip.filterStrength)?.let { fx += Look(it) }
                // Normalizes orientation and size to the canvas.
                fx += Presentation.createForWidthAndHeight(
                    effW,
                    effH,
                    Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
                )
            }
            // The clip is cut from inMs to outMs of the source file. setDurationUs is given the
            // unclipped source length, srcMs.
            EditedMediaItem.Builder(clipped(Uri.fromFile(file), clip.inMs, clip.outMs))
                .setDurationUs(clip.srcMs * 1000L)
                .setRemoveAudio(!keepOriginal)
                .setRemoveVideo(audioOnly)
                .setFlattenForSlowMotion(clip.slowMo)
                .apply {
                    // A speed provider is set only for non-unit speeds, and the speed is constant
                    // across the clip.
                    if (clip.speed != 1f) setSpeed(ConstantSpeed(clip.speed))
                }
                .setEffects(
                    Effects(
                        if (keepOriginal) {
                            // Gain mixing runs only when original audio is kept. Removed audio
                            // needs no processor.
                            listOf(gainMixing(edit.audio.originalVolume))
                        } else {
                            emptyList()
                        },
                        fx
                    )
                )
                .build()
        }
        val sequences = mutableListOf(
            EditedMediaItemSequence.Builder(videoSeq)
                // Some clips carry no audio track; a forced audio track keeps
                // the mix input consistent.
                .experimentalSetForceAudioTrack(true)
                .build()
        )

        // Music is added only when a track is set, withMusic is true and the file exists.
        // Otherwise the export has no music sequence.
        edit.audio.track?.let { track ->
            if (withMusic && music != null && music.exists()) {
                // Prefer the file's own duration, else the stored one.
                val musicMs = audioDurationMs(music)
                    .takeIf { it > 0 }
                    ?: track.durationMs
                val start = ReelMix.musicStart(musicMs, track.startMs, total)
                // The sequence is audio-only and looping, so the music repeats after its end for
                // as long as the composition runs.
                sequences += EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO))
                    .addItem(
                        EditedMediaItem.Builder(clipped(Uri.fromFile(music), start, null))
                            .setRemoveVideo(true)
                            .setDurationUs(musicMs * 1000L)
                            .setEffects(Effects(listOf(gainMixing(track.volume)), emptyList()))
                            .build()
                    )
                    .setIsLooping(true)
                    .build()
            }
        }

        edit.audio.voiceOver?.let { vo ->
            val voFile = File(dir, vo.src)
            // A null window skips the voice-over entirely.
            val win = ReelMix.voiceWindow(vo, total)
            if (voFile.exists() && win != null) {
                val (winStart, winEnd) = win
                val voiceSeq = EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO))
                // Silence until the voice-over starts.
                if (winStart > 0L) {
                    // This item is the silence from 0 to winStart, which delays the voice by that
                    // much. When winStart is 0, no gap is added.
                    voiceSeq.addItem(
                        EditedMediaItem.Builder(clipped(Uri.fromFile(silenceFile), 0, winStart))
                            .setDurationUs(SILENCE_MS * 1000L)
                            .build()
                    )
                }
                // The voice file is clipped from its own start up to winEnd. Its duration comes
                // from the file's metadata when readable, else from the stored durationMs.
                voiceSeq.addItem(
                    EditedMediaItem.Builder(clipped(Uri.fromFile(voFile), 0, winEnd))
                        .setDurationUs((audioDurationMs(voFile)
                            .takeIf { it > 0 }
                            ?: vo.durationMs) * 1000L)
                        .setEffects(Effects(listOf(gainMixing(vo.volume)), emptyList()))
                        .build()
                )
                sequences += voiceSeq.build()
            }
        }

        val composition = Composition.Builder(sequences)
            .setEffects(
                Effects(
                    emptyList(),
                    mutableListOf<Effect>().apply {
                        if (!audioOnly) {
                            // Drops frames to match the canvas frame rate. This applies to preview
                            // and export alike, whenever there is video.
                            add(FrameDropEffect.createDefaultFrameDropEffect(edit.canvas.fps.toFloat()))
                            // Text and sticker layers are drawn only when the caller asks for the
                            // overlay and there is something to draw. Layers gets the same size as
                            // Presentation.
                            if (overlay && (edit.texts.isNotEmpty() || edit.stickers.isNotEmpty())) {
                                add(OverlayEffect(ImmutableList.of<TextureOverlay>(Layers(context, edit, effW, effH))))
                            }
                        }
                    }
                )
            )
            // HDR clips on an SDR canvas are tone-mapped: with OpenGL from
            // API 29, with MediaCodec below.
            .setHdrMode(
                if (!audioOnly && edit.clips.any { it.hdr } && !edit.canvas.hdr) {
                    // Tone mapping applies when any clip is HDR but the canvas isn't. Audio-only
                    // builds and HDR canvases keep HDR.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL
                    } else {
                        Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC
                    }
                } else {
                    Composition.HDR_MODE_KEEP_HDR
                }
            )
            .build()
        return composition
    }

    /**
     * True when any track has an audio MIME type. A file that can't be opened counts as having no
     * audio.
     */
    fun hasAudio(file: File): Boolean {
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(file.path)
            (0 until ex.trackCount).any {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            }
        } catch (_: Exception) {
            false
        } finally {
            ex.release()
        }
    }

    /** True only when every clip is HDR and this device (API 33+) has an
     *  encoder for HDR editing. */
    fun canKeepHdr(clips: List<ReelClip>): Boolean {
        // An empty clip list or any SDR clip rules out keeping HDR, as does an API level below 33.
        if (clips.isEmpty() || clips.any { !it.hdr }) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return try {
            // Asks for H.265 encoders that can edit BT.2020 HLG limited-range video. Any error,
            // including a missing class or method, yields false.
            EncoderUtil.getSupportedEncodersForHdrEditing(
                MimeTypes.VIDEO_H265,
                ColorInfo.Builder()
                    .setColorSpace(C.COLOR_SPACE_BT2020)
                    .setColorTransfer(C.COLOR_TRANSFER_HLG)
                    .setColorRange(C.COLOR_RANGE_LIMITED)
                    .build()
            ).isNotEmpty()
        } catch (_: Throwable) {
            false
        }
    }

    fun legacyBitrate(lengthMs: Long): Int =
        ReelMix.legacyBitrate(lengthMs)

    /**
     * 12 Mbit/s when high is true, otherwise 8 Mbit/s. export uses this when no explicit
     * videoBitrate is given.
     */
    fun bitrate(high: Boolean) = if (high) 12_000_000 else 8_000_000

    private class Look(private val m: FloatArray) : RgbMatrix {
        /**
         * The same matrix is returned for every frame and for both HDR and SDR input.
         */
        override fun getMatrix(presentationTimeUs: Long, useHdr: Boolean) = m
    }

    /** Runs the export operation to completion; throws on failure. */
    suspend fun export(
        context: Context,
        composition: Composition,
        out: File,
        high: Boolean,
        hevc: Boolean,
        audioOnly: Boolean,
        videoBitrate: Int? = null,
        progress: (Float) -> Unit
    ) {
        // Both files are removed first, so an output from an earlier run can't remain after this
        // export fails.
        val tmp = File(out.parentFile, "tmp-${out.name}")
        tmp.delete()
        out.delete()
        // The Transformer is built, started, polled and cancelled on the main thread, which is
        // also where its listener callbacks run.
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { cont ->
                var poll: Job? = null
                // With fallback enabled, the encoder factory may adjust the requested settings to
                // ones the device supports instead of failing. Video gets a keyframe every second,
                // and audio is requested at 128 kbit/s.
                val factory = DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder()
                            .setBitrate(videoBitrate ?: bitrate(high))
                            .setiFrameIntervalSeconds(1f)
                            .build()
                    )
                    .setRequestedAudioEncoderSettings(
                        AudioEncoderSettings.Builder()
                            .setBitrate(128_000)
                            .build()
                    )
                    .setEnableFallback(true)
                    .build()
                val transformerBuilder = Transformer.Builder(context)
                    .setEncoderFactory(factory)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                // No video MIME type is set for audio-only exports.
                if (!audioOnly) {
                    transformerBuilder.setVideoMimeType(if (hevc) MimeTypes.VIDEO_H265 else MimeTypes.VIDEO_H264)
                }
                val transformer = transformerBuilder
                    .addListener(
                        object : Transformer.Listener {
                            override fun onCompleted(composition: Composition, result: ExportResult) {
                                poll?.cancel()
                                // The output appears only through this rename. If the rename
                                // fails, the export fails even though encoding finished.
                                if (tmp.renameTo(out)) cont.resume(Unit)
                                else cont.resumeWithException(IllegalStateException("Couldn't save the reel."))
                            }

                            override fun onError(composition: Composition, result: ExportResult, e: ExportException) {
                                poll?.cancel()
                                // A failed export removes its partial file and reports the Media3
                                // error code name in the message.
                                tmp.delete()
                                Log.w("ReelExport", "export failed", e)
                                cont.resumeWithException(
                                    IllegalStateException(
                                        "The reel couldn't be made on this phone " +
                                            "(${e.errorCodeName}). Try fewer effects or shorter clips."
                                    )
                                )
                            }
                        }
                    )
                    .build()
                transformer.start(composition, tmp.path)
                // Progress polls on the main thread every 250 ms.
                val ph = ProgressHolder()
                // The polling job runs in its own MainScope, outside the coroutine's job.
                // Completion, error and cancellation therefore each cancel it explicitly.
                poll = MainScope().launch {
                    while (true) {
                        if (transformer.getProgress(ph) == Transformer.PROGRESS_STATE_AVAILABLE) {
                            // Progress is a percentage, so 45 is reported as 0.45.
                            progress(ph.progress / 100f)
                        }
                        delay(250)
                    }
                }
                // Cancelling the caller stops polling, stops the Transformer and deletes the
                // partial file. The output file was already deleted at the start.
                cont.invokeOnCancellation {
                    poll?.cancel()
                    transformer.cancel()
                    tmp.delete()
                }
            }
        }
    }
}
