package app.momentum.spaces

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.IdCard
import app.momentum.account.IdCardClient
import app.momentum.design.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The holder's ID card. It binds to the signed-in account and drops everything on an account switch,
 * so one person's card is never shown to another account.
 *
 * The last-fetched card is kept on-device via [IdCardStore], so it renders even when offline.
 */
class IdCardViewModel(app: Application) : AndroidViewModel(app) {
    private var userId: String? = null
    private var core: CoreClient? = null
    private var token: () -> String? = { null }
    private var client: IdCardClient? = null

    var card by mutableStateOf<IdCard?>(null)
        private set
    /** The card photo, when the holder has one and it loaded. */
    var photo by mutableStateOf<Bitmap?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /** When the current card was last confirmed fresh from the server (epoch millis); 0 until then. */
    var confirmedAt by mutableStateOf(0L)
        private set
    private var loadingUser: String? = null
    private var loadGen = 0

    /**
     * Point at the signed-in account and reconcile. Within an account it only refreshes when there's no
     * card yet or it has come due. A new account drops the previous card immediately, paints the
     * on-device cache, then tries the server.
     */
    fun bind(core: CoreClient, token: () -> String?, account: Account) {
        if (userId == account.userId) {
            // Same account — refetch only if there's no card yet or it's come due for a refresh.
            val card = card
            val due = card == null || System.currentTimeMillis() >= card.refreshAfter
            if (due) refresh()
            return
        }
        val id = account.userId
        userId = id
        this.core = core
        this.token = token
        client = IdCardClient(core) { token() ?: throw CoreError(401, tr("Sign in to Momentum first.")) }
        // Cleared before the cache read starts, so the previous account's card and photo never
        // stay on screen for the new one.
        card = null
        photo = null
        error = null
        confirmedAt = 0L

        val app = getApplication<Application>()
        viewModelScope.launch {
            // Paint the cached card for this account first — the offline value.
            val (cachedCard, cachedPhoto) = withContext(Dispatchers.IO) { IdCardStore.read(app, id) }
            if (userId != id) return@launch // switched while reading — drop this one
            // The card == null check keeps a server card that arrived while the cache was being
            // read from being overwritten by the older cached one.
            if (cachedCard != null && card == null) {
                card = cachedCard
                photo = cachedPhoto?.let(::decode)
            }
            refresh()
        }
    }

    /** Pull the current card and its photo from the server. */
    fun refresh() {
        val id = userId ?: return
        val client = client ?: return
        // Only one load per account runs at a time; a call while one is in flight for the same
        // account returns without queuing another.
        if (loading && loadingUser == id) return
        loading = true
        loadingUser = id
        val gen = ++loadGen
        error = null

        viewModelScope.launch {
            try {
                val (fresh, raw) = client.load()
                // The photo is best-effort and bounded: holders may have none, and a failed fetch
                // must not lose the whole card.
                val photoBytes = fresh.photoPath?.let { path ->
                    val t = token() ?: return@let null
                    // Photos are capped at 4,000,000 bytes, and any failure yields no bytes
                    // instead of failing the card.
                    runCatching { core!!.bytes(path, t, 4_000_000).first }.getOrNull()
                }
                // An account switch during the load means this result belongs to the previous
                // account, so it is dropped rather than shown or cached.
                if (userId != id) return@launch
                card = fresh
                // A failed photo fetch keeps the current photo unless the card no longer has one.
                photo = photoBytes?.let(::decode) ?: if (fresh.photoPath == null) null else photo
                // Set only on a server success; a card painted from cache leaves this at 0.
                confirmedAt = System.currentTimeMillis()
                withContext(Dispatchers.IO) {
                    // The cache is written only after a successful load, under the id captured
                    // when the load began.
                    IdCardStore.write(getApplication<Application>(), id, raw, photoBytes)
                }
            } catch (e: CoreError) {
                if (userId == id) {
                    // Offline keeps the cached card on screen; only say so.
                    error = if (e.offline) tr("You're offline. This is your saved card.") else e.message
                }
            } catch (e: Exception) {
                if (userId == id) error = tr("Your card couldn't be loaded. Try again.")
            } finally {
                // Runs even after the early return on an account switch; only the latest load
                // clears the in-flight flag.
                if (loadGen == gen) loading = false
            }
        }
    }

    private fun decode(bytes: ByteArray): Bitmap? =
        try {
            // Returns null for data it can't decode; the catch also turns any thrown error into
            // null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Throwable) {
            null
        }
}
