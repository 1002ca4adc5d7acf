/*
 * Holds the UPI pay/collect state as Compose-observable properties, backed by a client tied to the
 * signed-in user. Binding to a different user drops the old client and clears every shown list,
 * balance, flow and receipt, while refresh reloads the account, history and requests from the
 * client. A pay or request runs as one UpiFlow value whose stage moves through "who", "amount",
 * "pin", "working" and "done". Entry points create the flow, payee resolution fills it, toPin
 * checks the amount and routes onward, and pay or submitRequest calls the client and then
 * refreshes. Failures become messages in error, pinError or the flow's own error.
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
import app.momentum.account.DemoUpiClient
import app.momentum.account.Post
import app.momentum.account.UpiAccount
import app.momentum.account.UpiPayee
import app.momentum.account.UpiRequest
import app.momentum.account.UpiTxn
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * Binds a [DemoUpiClient] to the signed-in session and holds the UPI pay/collect state.
 */
class UpiViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Replaced on every bind, even for the same user, so handle ends the session on the latest
     * repository.
     */
    private var repository: AccountRepository? = null
    /**
     * User id of the last bind; state is reset only when this changes.
     */
    private var accountId: String? = null
    private var client: DemoUpiClient? = null

    var account by mutableStateOf<UpiAccount?>(null); private set
    var history by mutableStateOf<List<UpiTxn>>(emptyList()); private set
    var incoming by mutableStateOf<List<UpiRequest>>(emptyList()); private set
    var outgoing by mutableStateOf<List<UpiRequest>>(emptyList()); private set
    var error by mutableStateOf<String?>(null); private set
    var loading by mutableStateOf(false); private set
    /** Last checked balance; hidden again after 30s. */
    var balancePaise by mutableStateOf<Long?>(null); private set
    /** Null when closed. The whole pay/collect flow lives behind this. */
    var flow by mutableStateOf<UpiFlow?>(null); private set
    /** True when a PIN must be set up before paying. */
    var pinSetup by mutableStateOf(false)
    /** The PIN sheet's own error line (e.g. wrong PIN) — the flow behind it stays live. */
    var pinError by mutableStateOf<String?>(null); private set
    /** The transaction whose receipt is open, if any. */
    var receiptOpen by mutableStateOf<UpiTxn?>(null)
    /** Posts a payment receipt to the chat the checkout was opened from. */
    var tellChat: ((String) -> Unit)? = null

    /**
     * True only while bind has produced a client; tip, choose, chooseProfile and refresh do
     * nothing without one.
     */
    val available get() = client != null
    /**
     * Timer that clears balancePaise; each successful check replaces it, so only the newest
     * check's 30s countdown runs.
     */
    private var hideBalance: Job? = null

    /** Follow the signed-in account. Safe to call on every recompose. */
    fun bind(repository: AccountRepository, signedIn: Account) {
        this.repository = repository
        // Same user as before, so the client and loaded state are kept.
        if (accountId == signedIn.userId) return
        accountId = signedIn.userId
        // No demo service URL is configured, so no client is created.
        client = "".takeIf { it.isNotBlank() }?.let {
            DemoUpiClient(CoreClient(it, "spaces")) { repository.token }
        }
        // Clearing here keeps one user's account, requests and open flow from showing under the
        // next user.
        account = null; history = emptyList(); incoming = emptyList()
        outgoing = emptyList(); balancePaise = null; flow = null; receiptOpen = null
    }

    /**
     * Turns a failure into a user-facing message: an unauthorized CoreError also ends the session,
     * status 0 means no response, and anything else uses its message or a generic line.
     */
    private suspend fun handle(e: Throwable): String {
        if (e is CoreError && e.unauthorized) { repository?.sessionEnded(); return "You're signed out." }
        if (e is CoreError && e.status == 0)
            return "The demo pay service isn't reachable. Start it on this Mac (node tools/local-core.mjs)."
        return (e as? CoreError)?.message ?: e.message ?: "Something went wrong."
    }

    /**
     * Returns the Job so toPin can wait on it; the three calls run in order, so a failure keeps
     * earlier results, and error is cleared only when all succeed.
     */
    fun refresh() = viewModelScope.launch {
        val c = client ?: return@launch
        loading = true
        try {
            account = c.me()
            history = c.history()
            val (inc, out) = c.requests(); incoming = inc; outgoing = out
            error = null
        } catch (e: Exception) {
            error = handle(e)
        }
        loading = false
    }

    /**
     * done runs only on success; a failure goes to pinError so the PIN sheet can stay open.
     */
    fun setPin(pin: String, oldPin: String?, done: () -> Unit) = viewModelScope.launch {
        pinError = null
        try { account = client!!.setPin(pin, oldPin); done() } catch (e: Exception) { pinError = handle(e) }
    }

    fun checkBalance(pin: String, done: (Boolean) -> Unit) = viewModelScope.launch {
        pinError = null
        try {
            // A check at 0s and another at 20s leaves the balance visible until 50s, because the
            // first timer is cancelled.
            balancePaise = client!!.balance(pin)
            done(true)
            hideBalance?.cancel()
            hideBalance = viewModelScope.launch { delay(30_000); balancePaise = null }
        } catch (e: Exception) { pinError = handle(e); done(false) }
    }

    // ── Entry points ─────────────────────────────────────────────────────
    fun startPay(
        payee: UpiPayee? = null, amountPaise: Long? = null, note: String = "",
        payRequestId: String? = null, chatTitle: String? = null,
    ) {
        // A PIN error left over from an earlier flow would otherwise show on the new one.
        pinError = null
        // A known payee, as from payRequest, skips straight to the amount stage; otherwise the
        // user picks a payee first.
        flow = UpiFlow(
            mode = "pay", payee = payee, amountPaise = amountPaise, note = note,
            payRequestId = payRequestId, stage = if (payee != null) "amount" else "who",
            chatTitle = chatTitle,
        )
    }

    fun startRequest() { flow = UpiFlow(mode = "request") }

    /** Starts a tip for the post's author, with a note of at most 50 characters. */
    fun tip(post: Post) {
        if (client == null) return
        pinError = null
        // For example a "flow" post captioned "Sunset\nat the beach" gives the note "Tip for your
        // reel: Sunset", then cut to 50 characters.
        val what = when (post.kind) { "flow" -> "reel"; "pulse" -> "Pulse post"; else -> "post" }
        val caption = post.caption.takeIf { it.isNotBlank() }?.let { ": " + it.lines().first() } ?: ""
        flow = UpiFlow(
            mode = "pay", note = "Tip for your $what$caption".take(50),
            fromPost = post.id,
        )
        // The flow is set first so chooseProfile keeps it rather than opening a new one.
        chooseProfile(post.authorId)
    }

    /**
     * While a payment is in flight the flow stays open, so its result has somewhere to land.
     */
    fun closeFlow() { if (flow?.stage != "working") flow = null }

    /**
     * Does nothing when no flow is open; any edit clears the flow's error.
     */
    fun edit(f: (UpiFlow) -> UpiFlow) { flow = flow?.let(f)?.copy(error = null) }

    fun choose(text: String) = viewModelScope.launch {
        val c = client ?: return@launch
        // The parsed link gives the UPI ID, an optional amount and a note, used in that order
        // below.
        val link = DemoUpiClient.parseLink(text)
        if (link == null) { edit { it }; flow = flow?.copy(error = "Enter a Momentum UPI ID like name@momentum, or scan a Momentum QR."); return@launch }
        try {
            val payee = c.resolveVpa(link.first)
            // An amount in the link replaces the typed one, but an empty link note keeps the
            // current note.
            flow = flow?.copy(
                payee = payee, amountPaise = link.second ?: flow?.amountPaise,
                note = link.third.ifEmpty { flow?.note ?: "" }, stage = "amount", error = null,
            )
        } catch (e: Exception) { flow = flow?.copy(error = handle(e)) }
    }

    /** Opens a pay flow if none is open, then resolves the profile as the payee. */
    fun chooseProfile(profileId: String, chatTitle: String? = null) = viewModelScope.launch {
        val c = client ?: return@launch
        // An open flow is kept, so a tip's note and fromPost survive resolving the payee.
        if (flow == null) flow = UpiFlow(mode = "pay", chatTitle = chatTitle)
        try {
            val payee = c.resolveProfile(profileId)
            flow = flow?.copy(payee = payee, stage = "amount", error = null)
        } catch (e: Exception) { flow = flow?.copy(error = handle(e)) }
    }

    fun toPin() {
        val f = flow ?: return
        // Only paying needs the account loaded, since the PIN state comes from it; requests skip
        // this.
        if (account == null && f.mode == "pay") {
            // No account loaded yet: refresh once, then try again.
            viewModelScope.launch {
                // After waiting for refresh, a loaded account lets toPin run again; otherwise
                // refresh's error, or a fallback, is shown.
                refresh().join()
                if (account != null) toPin() else flow =
                    flow?.copy(error = error ?: "Couldn't reach Momentum UPI · demo.")
            }
            return
        }
        val amt = f.amountPaise
        // Amounts are in paise: 100 is ₹1 and 10_000_000 is ₹1,00,000, so 5000 (₹50) passes both
        // checks.
        if (amt == null || amt < 100) { flow = f.copy(error = "Enter at least ₹1."); return }
        if (amt > 10_000_000) { flow = f.copy(error = "Up to ₹1,00,000 at a time."); return }
        // Requests need no PIN and submit at once; a pay without a PIN first opens PIN setup.
        if (f.mode == "request") { flow = f.copy(stage = "working"); submitRequest() }
        else if (account?.hasPin != true) pinSetup = true
        else flow = f.copy(stage = "pin", error = null)
    }

    fun pay(pin: String) = viewModelScope.launch {
        val f = flow ?: return@launch
        val c = client ?: return@launch
        // Later copies start from this snapshot f, so the flow ends up built from the values it
        // had when paying began.
        flow = f.copy(stage = "working", error = null)
        try {
            val rcpt = c.pay(
                f.payee!!.vpa, f.amountPaise!!, f.note,
                pin, f.requestId, f.payRequestId,
            )
            flow = f.copy(stage = "done", receipt = rcpt)
            // Tell the chat the payment happened.
            if (f.chatTitle != null) {
                tellChat?.invoke("💸 Paid ${rupees(rcpt.amountPaise)} with Momentum Pay · demo" +
                    (if (rcpt.note.isBlank()) "" else " · ${rcpt.note}") + "\nRef ${rcpt.ref}")
            }
            // Refresh is launched, not awaited, so the done stage shows at once.
            refresh()
        } catch (e: Exception) {
            // Status 403 or 423 returns to PIN entry for another try; any other failure returns to
            // the amount stage.
            flow = f.copy(
                stage = if (e is CoreError && (e.status == 403 || e.status == 423)) "pin" else "amount",
                error = handle(e),
            )
        }
    }

    /**
     * toPin has already moved the flow to "working" before this reads it.
     */
    private fun submitRequest() = viewModelScope.launch {
        val f = flow ?: return@launch
        try {
            client!!.request(f.payee!!.vpa, f.amountPaise!!, f.note); flow = f.copy(stage = "done"); refresh()
        } catch (e: Exception) { flow = f.copy(stage = "amount", error = handle(e)) }
    }

    /**
     * The request's id goes in as payRequestId, so pay sends it along with the payment.
     */
    fun payRequest(r: UpiRequest) = startPay(UpiPayee(r.requesterName, r.requesterVpa), r.amountPaise, r.note, r.id)

    /**
     * Declining has no flow, so its failure shows in the screen-wide error.
     */
    fun decline(r: UpiRequest) = viewModelScope.launch {
        try { client!!.decline(r.id); refresh() } catch (e: Exception) { error = handle(e) }
    }

    companion object {
        /**
         * Splits paise into whole rupees and a remainder: 150005 gives 1500 formatted with en-IN
         * grouping plus ".05", while 500 gives "₹5" with no fraction.
         */
        fun rupees(paise: Long): String {
            val whole = NumberFormat.getNumberInstance(Locale.forLanguageTag("en-IN"))
                .format(paise / 100)
            val frac = paise % 100
            return "₹$whole" + (if (frac == 0L) "" else String.format(".%02d", frac))
        }
    }
}
