package app.momentum.spaces.reels

import android.app.Application
import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import app.momentum.account.AudioTrack
import app.momentum.account.ReelConfig
import app.momentum.account.ReelEdit
import app.momentum.account.ReelsClient
import app.momentum.spaces.SocialViewModel
import kotlinx.coroutines.Job
import java.io.File
import java.security.MessageDigest

class ReelStudioViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        val STICKERS = listOf("🔥", "😂", "❤️", "🎉", "✨", "👏", "😍", "🙏", "💯", "🎶",
            "📚", "🏏", "🌧️", "☕", "🚀", "😎", "🤝", "🌸", "🪔", "🎓")
        val FONTS = listOf("sans-bold" to "Bold", "sans" to "Clean", "serif" to "Serif",
            "display" to "Heavy", "mono" to "Mono")
        val COLOURS = listOf("#FFFFFF", "#000000", "#FFD54F", "#FF7043", "#4FC3F7", "#81C784", "#F06292")
    }

    private var social: SocialViewModel? = null
    private var reels: ReelsClient? = null
    /**
     * Until bind runs, files land under reels/anon.
     */
    private var accountKey: String = "anon"

    /** Short SHA-256 fingerprint of the account id, so each account keeps its reels in its own folder. */
    private fun key(model: SocialViewModel): String =
        MessageDigest.getInstance("SHA-256")
            .digest((model.accountId ?: "signed-out").toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    fun bind(s: SocialViewModel) {
        // Rebinding the same SocialViewModel is a no-op once a client exists; a different one
        // replaces the client and switches root() to that account's folder.
        if (social === s && reels != null) return
        social = s
        // The token is read through a lambda, so the client sees whatever token the
        // SocialViewModel holds at call time rather than a copy taken at bind.
        reels = ReelsClient(s.core, { s.token })
        // The key is the first 8 digest bytes as 16 hex characters; every signed-out session
        // hashes the same fallback text and so shares one folder.
        accountKey = key(s)
    }

    /**
     * mkdirs runs on every call, so callers never need to create the account folder first.
     */
    internal fun root(): File = File(getApplication<Application>().filesDir, "reels/$accountKey").also { it.mkdirs() }

    // ── State the screen observes ─────────────────────────────────────────────

    var open by mutableStateOf(false); private set

    var screen by mutableStateOf("start"); private set
    var draftId by mutableStateOf<String?>(null); private set

    var edit by mutableStateOf(ReelEdit()); private set
    var caption by mutableStateOf("")
    var visibility by mutableStateOf("public")
    var highQuality by mutableStateOf(false)

    var selected by mutableStateOf(0)
    var playheadMs by mutableStateOf(0L)

    var busy by mutableStateOf<String?>(null); private set
    var progress by mutableStateOf<Float?>(null); private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    var config by mutableStateOf(ReelConfig.LEGACY); private set
    var coreStudio by mutableStateOf(false); private set
    var drafts by mutableStateOf<List<ReelDraftInfo>>(emptyList()); private set

    var revision by mutableStateOf(0); private set

    /** Thumbnail images, keyed by string. */
    val thumbs = mutableStateMapOf<String, ImageBitmap>()

    // ── Audio ─────────────────────────────────────────────────────────────────

    var tracks by mutableStateOf<List<AudioTrack>>(emptyList()); private set
    var moods by mutableStateOf<List<String>>(emptyList()); private set
    var mood by mutableStateOf<String?>(null); private set
    var query by mutableStateOf("")
    var libraryLoading by mutableStateOf(false); private set
    var libraryError by mutableStateOf<String?>(null); private set
    var hasMoreTracks by mutableStateOf(false); private set

    /** The picked track's file in the draft folder, or null if it is not yet on disk. */
    val musicFile: File?
        get() {
            val track = edit.audio.track ?: return null
            // A zero-length file counts as absent, so a half-written download reads as not on
            // disk.
            return dir?.let { File(it, musicName(track)) }?.takeIf { it.exists() && it.length() > 0 }
        }

    // ── Voice ─────────────────────────────────────────────────────────────────

    var recording by mutableStateOf(false); private set
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStarted: Long = 0L
    private var recordAt: Long = 0L

    // ── Undo ──────────────────────────────────────────────────────────────────

    private val history = ArrayDeque<ReelEdit>()
    /**
     * The deque is not Compose state, so this flag must be updated with every history change.
     */
    var canUndo by mutableStateOf(false); private set

    // ── Misc ──────────────────────────────────────────────────────────────────

    val dir: File? get() = draftId?.let { File(root(), it) }
    /**
     * For example, 60 seconds gives 60000 ms.
     */
    val maxMs: Long get() = config.maxSeconds * 1000L

    private var cursor: String? = null
    private var saveJob: Job? = null
    internal var lastThumbClip: String? = null

}
