package app.momentum.spaces.reels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ReelMix
import app.momentum.account.ReelsClient
import app.momentum.account.SocialClient
import app.momentum.account.Sounds
import app.momentum.spaces.SocialViewModel
import java.io.File
import kotlinx.coroutines.launch

class ReelStudioViewModel(application: Application) : AndroidViewModel(application) {
    private var reels: ReelsClient? = null
    private var social: SocialViewModel? = null

    /** Publish: export/encode in the background (ReelComposer.export), upload, then create the post.
     * On Core Studio the reel goes through the reels client (stem first when the mix needs one);
     * otherwise it is uploaded and published through the social client. */
    fun publish() {
        val d = dir ?: return
        // The busy check stops a second publish from starting while one is running, and an empty
        // edit has nothing to encode.
        if (busy != null || edit.clips.isEmpty()) return
        // Snapshot the edit so changes made during the encode and upload don't change what gets
        // published.
        val edit = this.edit
        viewModelScope.launch {
            try {
                val ctx = getApplication<Application>()
                val outDir = File(ctx.cacheDir, "reels/out").apply { mkdirs() }
                // Per-export output: draftId + a hash of the current edit. A new edit means a new
                // encode, while an unchanged edit reuses the cached file.
                val canvasId = coreStudio
                // High quality only applies on the Core Studio path; the legacy path always
                // encodes at its fixed bitrate.
                val renderDraftHq = highQuality && canvasId
                // The quality flag and the path are hashed along with the edit, so changing either
                // forces a new encode instead of reusing the cached file.
                val stem = Integer.toHexString((edit.toJson() + "|" + renderDraftHq + "|" + !canvasId).hashCode())
                val out = File(outDir, "${draftId}-$stem.mp4")
                // The audio stem, exported only when the mix needs one.
                val stemFile = File(outDir, "${draftId}-$stem-stem.m4a")
                // Drop stale encodes of this draft (other edits' hashes).
                outDir.listFiles()
                    ?.filter { it.name.startsWith("$draftId-") && it.name != out.name && it.name != stemFile.name }
                    ?.forEach { it.delete() }
                try {
                    save()
                    val hdr = edit.canvas.hdr
                    val client = reels!!
                    if (canvasId && ReelMix.needsStem(edit.audio)) {
                        setBusy("Making the soundtrack…"); setProgress(0f)
                        // A stem left from an earlier failed attempt at the same edit is reused.
                        if (!stemFile.exists()) {
                            // The stem carries only the mixed soundtrack, so clip audio is muted
                            // and music isn't applied.
                            val stemComp = ReelComposer.build(ctx, d, edit, null, applyMusic = false, muteClips = true)
                            ReelComposer.export(ctx, stemComp, stemFile, false, false, true) {
                                setProgress(it * 0.05f) // stem fills 0→0.05 of the bar
                            }
                        }
                    }
                    setBusy("Making your reel…")
                    if (!out.exists()) { // 0..1 for the reel → maps to 0.05..0.55 (0.7 on the legacy path) of the bar
                        val comp = ReelComposer.build(ctx, d, edit, musicFile, mixAudio = true)
                        ReelComposer.export(
                            ctx, comp, out, renderDraftHq, hdr, false,
                            if (!canvasId) ReelComposer.legacyBitrate(edit.lengthMs) else null,
                        ) {
                            // Core maps 0..1 to 0.05..0.55; legacy maps it to 0.05..0.70. For
                            // example, 0.5 gives 0.30 and 0.375.
                            setProgress(it * (if (!canvasId) 0.65f else 0.5f) + 0.05f)
                        }
                    }
                    // Check the size before uploading so an oversized encode fails with an
                    // actionable message.
                    if (!canvasId && out.length() > 19922944L) {
                        // Delete the oversized file, or the exists() check would reuse it on the
                        // next try.
                        out.delete()
                        throw IllegalStateException("This reel is over 20 MB. Make it shorter (the Momentum server you're on takes 60 seconds and 20 MB).")
                    }
                    if (out.length() > config.maxBytes) {
                        out.delete()
                        throw IllegalStateException("This reel is too large to send. Make it shorter or turn off High quality.")
                    }
                    if (canvasId) {
                        // ── Core Studio: upload the stem (if needed) and the video, then publish ──
                        setBusy("Uploading…")
                        val stemAssetId = if (ReelMix.needsStem(edit.audio)) client.upload(stemFile, "stem").id else null
                        // The upload fills 0.55..0.95 of the bar.
                        val asset = client.upload(out, "video") { setProgress(it * 0.4f + 0.55f) }
                        setBusy("Publishing…"); setProgress(0.97f)
                        val published = client.publish(
                            clientId = clientId(d), caption = caption.trim().take(2000),
                            visibility = visibility, videoAssetId = asset.id, edit = edit,
                            stemAssetId = stemAssetId,
                        )
                        // Files are kept when something fails, so a retry skips the encode.
                        out.delete(); stemFile.delete() // local cache freed once published
                        done(published, d)
                    } else {
                        // ── Momentum server: upload and publish through the social client ──
                        setBusy("Uploading…"); setProgress(0.75f)
                        val v = social!!
                        // The token is read through the lambda at each call rather than captured
                        // once.
                        val sc = SocialClient(v.core) { v.token }
                        val bytes = out.readBytes()
                        val media = sc.upload(bytes, "video/mp4", "flow")
                        setBusy("Publishing…"); setProgress(0.95f)
                        // A sound taken from a post (anything but a plain "track") is credited in the caption.
                        val songId = edit.audio.track?.takeIf { it.kind != "track" }?.sourcePostId
                        val text = songId?.let { Sounds.withSound(caption.trim(), it) } ?: caption.trim()
                        val post = sc.publish("flow", clientId(d), text, listOf(media), visibility)
                        out.delete(); stemFile.delete() // local cache freed once published
                        done(post, d)
                    }
                } catch (e: Exception) {
                    // IllegalState/IllegalArgument carry a message meant for the user (the
                    // size pre-flight) — show it verbatim. Anything else gets the normal
                    // error mapping.
                    val msg = if (e is IllegalStateException || e is IllegalArgumentException) e.message
                              else message(e)
                    setError(msg)
                }
            } finally {
                // Clearing busy even after an error or cancellation lets publish() run again.
                setBusy(null)
                setProgress(null)
            }
        }
    }

}
