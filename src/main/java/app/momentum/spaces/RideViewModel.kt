/*
 * Holds the rider's ride screen state as Compose state and drives it through a RideClient bound to
 * the signed-in account. `bind` must run first. `refresh` then pulls a snapshot under a mutex and
 * derives the wallet, the ride payment and fare, and a throttled route from the current trip. Ride
 * commands go through `send`, which persists a command id per type and ride so a retried command
 * reuses it. Dismissed finished rides are remembered in preferences under `done:` keys, which the
 * `trip` getter reads to hide them.
 */
package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.DemoFare
import app.momentum.account.DemoPayClient
import app.momentum.account.DemoRidePay
import app.momentum.account.DemoWallet
import app.momentum.account.RideClient
import app.momentum.account.RideDriver
import app.momentum.account.RidePlace
import app.momentum.account.RideRoute
import app.momentum.account.RideSnapshot
import app.momentum.account.RideTrip
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

// Ride state; fares and the wallet come from the optional demo pay client.
class RideViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Keeps two kinds of keys across restarts: pending command ids as `cmd:<type>:<rideId>`, and
     * `done:<rideId>` flags for dismissed finished rides.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("spaces-next-ride", Context.MODE_PRIVATE)
    /**
     * Assigned only in `bind`; `send`, and so every command, uses it without a check, so `bind`
     * must come first.
     */
    private lateinit var ride: RideClient
    private var account: Account? = null
    private var repository: AccountRepository? = null
    /**
     * Only `refresh` takes this lock, so overlapping refreshes run one after another instead of
     * interleaving their snapshot, pay and route updates.
     */
    private val mutex = Mutex()

    var snapshot by mutableStateOf<RideSnapshot?>(null); private set
    var error: String? by mutableStateOf(null)
    var busy by mutableStateOf(false); private set
    var pickup by mutableStateOf<RidePlace?>(null)
    var destination by mutableStateOf<RidePlace?>(null)
    var estimate by mutableStateOf<DemoFare?>(null); private set
    var estimating by mutableStateOf(false); private set
    var method by mutableStateOf("cash")
    var wallet by mutableStateOf<DemoWallet?>(null); private set
    var ridePay by mutableStateOf<DemoRidePay?>(null); private set
    var rideFare by mutableStateOf<DemoFare?>(null); private set
    var route by mutableStateOf<RideRoute?>(null); private set
    /**
     * Ride id joined with status, paired with `routeAt` (epoch ms of the last fetch) to throttle
     * navigation calls.
     */
    private var routeKey: String? = null
    private var routeAt = 0L
    /**
     * One idempotency key per ride id for `payRide`, kept across failed attempts that got no
     * status.
     */
    private val payRequests = mutableMapOf<String, String>()
    /**
     * Driver names by ride id, so a name stays available after the driver leaves the snapshot.
     */
    private val driverNames = mutableMapOf<String, String>()
    private var pay: DemoPayClient? = null
    val demoPay get() = pay != null

    fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account) {
        this.repository = repository
        // The repository is updated before this check, but rebinding the same user keeps all ride
        // state and clients.
        if (account?.userId == signedIn.userId) return
        account = signedIn
        ride = RideClient(core) { repository.token }
        val url = "".takeIf { it.isNotBlank() }
        pay = url?.let { DemoPayClient(CoreClient(it)) { repository.token } }
        // A different user starts from empty ride state.
        snapshot = null; estimate = null; ridePay = null; rideFare = null; route = null
        pickup = null; destination = null
    }

    /**
     * Prefers an active ride. Otherwise it takes a finished, cancelled or unmatched ride that
     * passes `recent(120L)` and has not been marked done.
     */
    val trip: RideTrip? get() = snapshot?.rides?.firstOrNull { it.active }
        ?: snapshot?.rides?.firstOrNull {
            it.status in setOf("completed", "cancelled", "no_driver") &&
                it.recent(120L) && !prefs.getBoolean("done:${it.id}", false)
        }
    val driver: RideDriver? get() = trip?.driverId?.let { id -> snapshot?.drivers?.firstOrNull { it.userId == id } }
    /**
     * The first five completed rides, in snapshot order.
     */
    val history: List<RideTrip> get() = snapshot?.rides?.filter { it.status == "completed" }?.take(5) ?: emptyList()

    private suspend fun handle(e: Throwable) {
        // An unauthorized error ends the session instead of setting a message.
        if (e is CoreError && e.unauthorized) {
            repository?.sessionEnded(); return
        }
        error = (e as? CoreError)?.message ?: e.message ?: "Ride isn't available right now."
    }

    fun refresh() = viewModelScope.launch {
        if (account == null) return@launch
        // The lock is held across every network call below, so a second refresh waits for the
        // first to finish.
        mutex.lock()
        try {
            val next = ride.snapshot()
            snapshot = next
            val active = trip
            driver?.name?.let { name -> active?.id?.let { id -> driverNames[id] = name } }
            pay?.let { client ->
                if (wallet == null || active?.status == "completed") runCatching { wallet = client.wallet() }
                if (active == null) { ridePay = null; rideFare = null } else {
                    runCatching { ridePay = client.ride(active.id) }
                    // The fare is refetched when the fare total and the quote amount differ. For
                    // example, 12000 against a new quote of 15000 triggers a fetch; 15000 against
                    // 15000 does not.
                    if (rideFare == null || rideFare?.totalPaise != active.quote?.amountPaise) {
                        runCatching { rideFare = client.rideFare(active.id) }
                    }
                }
            }
            // A route is kept only while a driver is assigned or the trip is under way.
            if (active == null || active.status !in setOf("accepted", "at_pickup", "in_progress")) {
                route = null
            } else {
                val key = "${active.id}${active.status}"
                // Same key at 10 s after the last fetch skips; at 16 s, or after a status change,
                // it fetches again.
                if (key != routeKey || System.currentTimeMillis() - routeAt > 15_000L) {
                    routeKey = key; routeAt = System.currentTimeMillis()
                    // A failed navigation call leaves the route null without setting an error.
                    route = runCatching { ride.navigation(active.id) }.getOrNull()
                }
            }
            // A successful refresh clears only a connectivity message, not other errors.
            if (error?.startsWith("Can't reach") == true) error = null
        } catch (e: Exception) {
            handle(e)
        } finally {
            mutex.unlock()
        }
    }

    fun estimateFare() = viewModelScope.launch {
        val from = pickup ?: return@launch; val to = destination ?: return@launch
        // Without a pay client no estimate is made, and any stale one is cleared.
        val client = pay ?: run { estimate = null; return@launch }
        estimating = true
        val result = runCatching { client.estimate(from, to) }
        result.onSuccess { error = null }.onFailure { handle(it) }
        estimate = result.getOrNull()
        estimating = false
    }

    fun usePosition(lat: Double, lon: Double, maps: MapsViewModel) {
        error = null
        // Locale.US keeps the decimal point; for example, 12.3456789 and 77.1 become "12.34568,
        // 77.10000".
        val coords = "%.5f, %.5f".format(Locale.US, lat, lon)
        pickup = RidePlace("Your location", coords, lat, lon)
        viewModelScope.launch {
            val name = runCatching { maps.reverse(lat, lon) }.getOrNull()
            // The name is applied only if the pickup still holds these coordinates, so a newer
            // pickup chosen meanwhile is not overwritten.
            if (name != null && pickup?.lat == lat && pickup?.lon == lon) {
                pickup = RidePlace("Near $name", "Your location", lat, lon)
            }
        }
    }

    /**
     * Uses the live driver only when `t` is the current trip, caching the name; otherwise it falls
     * back to the cache.
     */
    fun driverName(t: RideTrip): String? = driver?.takeIf { trip?.id == t.id }?.name?.also { driverNames[t.id] = it } ?: driverNames[t.id]

    suspend fun send(type: String, body: JSONObject = JSONObject()): Boolean {
        // The stored command id is reused until the command succeeds or is rejected.
        val key = "cmd:$type:${body.optString("rideId")}"
        // The key depends on type and ride id, so the same command for the same ride reuses one id
        // until it is cleared.
        val id = prefs.getString(key, null) ?: RideClient.newCommandId().also {
            prefs.edit().putString(key, it).apply()
        }
        busy = true
        return try {
            snapshot = ride.command(type, body, id)
            prefs.edit().remove(key).apply(); error = null; true
        } catch (e: Exception) {
            // A CoreError with status 0, or any other exception, keeps the id for a retry; a
            // nonzero status drops it.
            if (e is CoreError && e.status != 0) prefs.edit().remove(key).apply()
            handle(e); false
        } finally { busy = false }
    }

    fun request() = viewModelScope.launch {
        val from = pickup ?: return@launch run { error = "Choose a pickup." }
        val to = destination ?: return@launch run { error = "Choose a destination." }
        val body = JSONObject().put("pickup", from.json()).put("destination", to.json())
        if (!send("request", body)) return@launch
        // The new ride id is read from the snapshot that the request command returned.
        val id = snapshot?.rides?.firstOrNull { it.active }?.id
        if (id == null || pay == null) { refresh(); return@launch }
        // Applies the chosen payment method to the new ride before refreshing.
        runCatching { ridePay = pay!!.setMethod(id, method) }.onFailure { handle(it) }
        refresh()
    }

    fun chooseMethod(m: String) = viewModelScope.launch {
        method = m
        // The method is remembered even when no trip exists yet, so `request` can apply it later.
        val id = trip?.id ?: return@launch
        val client = pay ?: return@launch
        runCatching { ridePay = client.setMethod(id, m) }.onFailure { handle(it) }
    }

    fun acceptQuote(t: RideTrip) = viewModelScope.launch {
        val q = t.quote ?: return@launch
        if (!send("accept_quote", JSONObject().put("rideId", t.id).put("quoteVersion", q.version))) return@launch
        // With the wallet method, payment follows acceptance directly, and `payWithWallet` does
        // not refresh.
        if (method == "wallet") payWithWallet(t) else refresh()
    }

    fun cancel(t: RideTrip, reason: String = "Passenger cancelled") = viewModelScope.launch {
        if (send("cancel", JSONObject().put("rideId", t.id).put("reason", reason))) refresh()
    }

    fun confirmCash(t: RideTrip) = viewModelScope.launch {
        if (send("confirm_cash", JSONObject().put("rideId", t.id))) refresh()
    }

    fun rate(t: RideTrip, stars: Int) = viewModelScope.launch {
        if (send("rate", JSONObject().put("rideId", t.id).put("rating", stars))) refresh()
    }

    fun payWithWallet(t: RideTrip) = viewModelScope.launch {
        val client = pay ?: return@launch
        // Retries for the same ride send the same key.
        val key = payRequests.getOrPut(t.id) { UUID.randomUUID().toString() }
        busy = true
        runCatching {
            ridePay = client.payRide(t.id, key)
        }.onFailure { error ->
            handle(error)
            // Only a CoreError with status 0 keeps the key; any other failure, including a
            // non-CoreError where the status is null, removes it.
            if ((error as? CoreError)?.status != 0) payRequests.remove(t.id)
        }.onSuccess { runCatching { wallet = client.wallet() }.onFailure { handle(it) } }
        busy = false
    }

    fun topUp() = viewModelScope.launch {
        val client = pay ?: return@launch
        runCatching { wallet = client.topUp(50_000L) }.onFailure { handle(it) }
    }

    fun reopen(t: RideTrip) {
        // Removing the flag lets `trip` select this ride again if it still passes the recency
        // check.
        prefs.edit().remove("done:${t.id}").apply()
        snapshot = snapshot?.copy(); refresh()
    }

    fun done(t: RideTrip) {
        // The flag excludes this ride from `trip`, and its payment, fare and route state is
        // cleared.
        prefs.edit().putBoolean("done:${t.id}", true).apply()
        ridePay = null; rideFare = null; route = null
        snapshot = snapshot?.copy()
    }
}
