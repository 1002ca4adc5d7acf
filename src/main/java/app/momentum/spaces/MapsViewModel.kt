/*
 * Holds Compose-observable state for a maps screen and runs its network calls on viewModelScope.
 * bind must run first: it sets core and builds the MapsClient, and switching to a different
 * signed-in user clears results, selection and saved places. search, loadSaved and toggleSave
 * update the observable lists and set error or notice text. checkRide turns a capability flag from
 * the health endpoint into rideStatus text. Each caught failure goes through handle, which also
 * ends the session on an unauthorized CoreError.
 */
package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.MapsClient
import app.momentum.account.Place
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Spaces > Maps. Owns search, reverse geocoding, saved places and the ride availability check. */
class MapsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Lateinit, so reading it before bind throws.
     */
    lateinit var core: CoreClient
        private set
    private var repository: AccountRepository? = null
    private var account: Account? = null
    /**
     * Assigned only in bind, and only when the user changes, so reverse or search before the first
     * bind throws.
     */
    private lateinit var client: MapsClient

    var results by mutableStateOf<List<Place>>(emptyList())
        private set
    var selected by mutableStateOf<Place?>(null)
    var saved by mutableStateOf<List<Place>>(emptyList())
        private set
    var savedLoaded by mutableStateOf(false)
        private set
    var searching by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var rideStatus by mutableStateOf<String?>(null)
        private set
    var query by mutableStateOf("")
    var ridePickup by mutableStateOf("")
    var rideDest by mutableStateOf("")
    var rideDestination by mutableStateOf<Place?>(null)
    /**
     * Raised on every search call; each coroutine compares its captured value against it, so only
     * the newest query may write results, error or searching.
     */
    private var searchSeq = 0

    fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account) {
        this.repository = repository
        this.core = core
        // Rebinding the same user keeps the cached results, selection, saved list and existing
        // client, while repository and core are still replaced.
        if (account?.userId == signedIn.userId) return
        account = signedIn
        // The token is read through this lambda rather than passed in as a fixed value.
        client = MapsClient(core) { repository.token }
        results = emptyList()
        selected = null
        saved = emptyList()
        savedLoaded = false
    }

    suspend fun reverse(lat: Double, lon: Double): String? = client.reverse(lat, lon)

    fun search(q: String) {
        query = q
        // Example: typing "ca" then "caf" gives seq 1 then 2, so a late reply for "ca" fails the
        // check and is dropped.
        val seq = ++searchSeq
        // A blank query still bumps the counter above, so replies for earlier queries are ignored.
        if (q.isBlank()) { results = emptyList(); searching = false; return }
        selected = null
        searching = true
        error = null
        viewModelScope.launch {
            try {
                val found = client.search(q)
                if (seq != searchSeq) return@launch
                results = found
                if (results.isEmpty()) error = "No places found for “$q”."
            } catch (e: Exception) {
                val s = e.handle()
                if (seq == searchSeq) error = s
            }
            if (seq == searchSeq) searching = false
        }
    }

    fun loadSaved(force: Boolean = false) {
        // A failed load leaves savedLoaded false, so the next call retries without needing force.
        if (savedLoaded && !force) return
        viewModelScope.launch {
            try {
                saved = client.saved()
                savedLoaded = true
            } catch (e: Exception) {
                error = e.handle()
            }
        }
    }

    /**
     * Matches by id, or by equal title with latitude and longitude each within 1e-5 degrees, so a
     * place whose id differs from its saved copy still counts as saved.
     */
    fun isSaved(p: Place): Boolean = saved.any { it.id == p.id || (it.title == p.title && abs(it.lat - p.lat) < 1e-5 && abs(it.lon - p.lon) < 1e-5) }

    fun toggleSave(p: Place) = viewModelScope.launch {
        try {
            val existing = saved.firstOrNull { it.id == p.id || (it.title == p.title && abs(it.lat - p.lat) < 1e-5 && abs(it.lon - p.lon) < 1e-5) }
            if (existing != null) {
                client.remove(existing)
                saved = saved - existing
                notice = "Removed from saved places."
            } else {
                // Stored as a new entry: the server assigns id and version
                val stored = client.save(p.copy(id = "", version = 0L))
                saved = saved + stored
                selected = stored
                notice = "Saved to your Momentum account."
            }
        } catch (e: Exception) {
            notice = "Couldn't update: ${e.handle()}"
        }
    }

    fun checkRide() = viewModelScope.launch {
        rideStatus = try {
            val health = core.get("/api/health")
            // A missing capabilities object or managedRide flag counts as not managed.
            val managed = health.optJSONObject("capabilities")?.optBoolean("managedRide") == true
            if (managed) "Managed Ride is enabled on this server. Booking in Spaces Next is coming soon." else "Ride booking isn't available yet, so no driver can be requested here. You can still plan the route in Maps."
        } catch (e: Exception) {
            e.handle()
        }
    }

    private suspend fun Throwable.handle(): String = when {
        // An unauthorized CoreError ends the session before returning its text; any other
        // CoreError uses its message, and other throwables or a null message get the generic text.
        this is CoreError && unauthorized -> { repository?.sessionEnded(); "You're signed out." }
        else -> (this as? CoreError)?.message ?: "Something went wrong."
    }
}
