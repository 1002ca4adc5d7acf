package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.ChatMessage
import app.momentum.account.Conversation
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.DemoReceiptsClient
import app.momentum.account.E2E
import app.momentum.account.InboxClient
import app.momentum.account.ReceiptState
import app.momentum.account.SocialClient
import app.momentum.account.UniGroupsClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The inbox + open thread, alive for the whole signed-in session. */
class InboxViewModel(application: Application) : AndroidViewModel(application) {
  private var account: Account? = null
  private var repository: AccountRepository? = null
  private lateinit var client: InboxClient
  private lateinit var people: SocialClient
  private lateinit var uniClient: UniGroupsClient
  private var poll: Job? = null
  /** Read cursors, local and per account. */
  private val reads = application.getSharedPreferences("spaces-next-inbox-reads", 0)

  /** Lists are held in `mutableStateOf` and replaced as a whole, never edited
   *  in place. */
  var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
  var loading by mutableStateOf(false); private set
  var listError by mutableStateOf<String?>(null); private set

  var open by mutableStateOf<Conversation?>(null); private set
  var receipt by mutableStateOf<ReceiptState?>(null); private set
  var readReceipts by mutableStateOf(true); private set
  var messages by mutableStateOf<List<ChatMessage>>(emptyList()); private set
  var hasOlder by mutableStateOf(false); private set
  var loadingOlder by mutableStateOf(false); private set
  var threadError by mutableStateOf<String?>(null); private set

  private var receiptsClient: DemoReceiptsClient? = null
  /** The last `at` reported as read, per conversation. */
  private val readReported = mutableMapOf<String, Long>()
  /** The last `at` reported as delivered, per conversation. */
  private val deliveredReported = mutableMapOf<String, Long>()
  private val swept = mutableMapOf<String, Long>()
  /** Drafts per conversation, so they survive switching threads. In memory
   *  only. */
  val drafts = mutableStateMapOf<String, String>()
  /** Sends not yet acknowledged by the server, per conversation. */
  private val outbox = mutableMapOf<String, List<ChatMessage>>()
  /** The message a reply composes against — or null. */
  var replyTo by mutableStateOf<ChatMessage?>(null); private set
  var e2eVersion by mutableStateOf(0); private set
  /** E2E token → plaintext, so a refresh re-decrypts nothing. */
  private var e2e: E2EKeys? = null
  private val plain = mutableMapOf<String, String>()
  private val chatKeys = mutableMapOf<String, E2E.ChatKey>()
  /** Tokens we couldn't open, recorded so a refresh doesn't retry them. */
  private val unopenable = mutableSetOf<String>()
  /** Why opening a shared photo failed. */
  var photoError by mutableStateOf<String?>(null); private set
  private val photos = InboxPhotos()
  private val shareStatus = mutableStateMapOf<String, String>()
  /** The open group's detail. */
  var groupInfo: app.momentum.account.RosterResponse? by mutableStateOf(null); private set
  var groupBusy by mutableStateOf(false); private set
  var groupError by mutableStateOf<String?>(null); private set

  /** The open conversation's uni detail. */
  var uni by mutableStateOf<UniGroupDetail?>(null); private set
  var uniError by mutableStateOf<String?>(null); private set
  var uniBusy by mutableStateOf(false); private set
  var uniLost by mutableStateOf(false); private set
  /** Upload progress per file. */
  private val uploads = mutableStateMapOf<String, Float>()
  /** Whether the server lets a chat send a file (`chatFiles` in the health
   *  capabilities). */
  var filesEnabled by mutableStateOf(false); private set
  /** Whether the group list is expanded. */
  var groupsOpen by mutableStateOf(false)
  /** Bumped when an account enters and when the session ends, so work started
   *  for an earlier world can tell it is stale. */
  private var generation = 0

  val receiptsOn get() = receiptsClient != null

  /** Pick up a signed-in account: everything below is keyed to exactly one.
   *  When it is the one already in hand, only refreshes the list. */
  fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account) {
    this.repository = repository
    // Same user means a rebind only reloads the list, and drafts, outbox, decrypted text and read
    // reports are kept.
    if (account?.userId == signedIn.userId) { refresh(); return }

    // Drop the previous account's world before entering this one.
    generation++; poll?.cancel()
    // Cleared before the new account is stored, so the UI never shows the previous account's
    // threads or drafts under the new one.
    drafts.clear(); outbox.clear(); conversations = emptyList(); open = null; messages = emptyList()
    groupsOpen = false

    account = signedIn
    // The token and route are passed as lambdas, so they are read when invoked rather than fixed
    // at bind time.
    client = InboxClient(core, { repository.token }, { signedIn.route })
    e2e = E2EKeys(getApplication(), signedIn.userId)
    // The cached plaintext, chat keys and failed tokens belong to the previous user's keys.
    // Bumping e2eVersion tells observers that decrypted text has changed.
    plain.clear(); chatKeys.clear(); unopenable.clear(); e2eVersion++
    people = SocialClient(core) { repository.token }
    uniClient = UniGroupsClient(core) { repository.token }
    uni = null
    uploads.clear()
    // Read once per account. Off until the server answers.
    filesEnabled = false
    viewModelScope.launch {
      // Any failure, or a reply without capabilities, leaves file sending off.
      val on = runCatching {
        val caps = core.get("/api/health").optJSONObject("capabilities")
        caps != null && caps.optBoolean("chatFiles")
      }.getOrDefault(false)
      filesEnabled = on
    }
    // Receipts need a receipts host; with none configured they stay off.
    val core = "".takeIf { it.isNotBlank() }?.let { CoreClient(it, "spaces") }
    receiptsClient = core?.let { DemoReceiptsClient(it) { repository.token } }
    receipt = null
    readReceipts = true
    // These track what was reported for the previous account, so they start empty.
    readReported.clear(); deliveredReported.clear(); swept.clear()
    receiptsClient?.let { client -> viewModelScope.launch { receiptsLoop(client) } }
    refresh()
  }

  /** Returns a message for the UI to show, or null when it was a logout. */
  private suspend fun handle(e: Throwable): String? {
    // An unauthorized reply is treated as a logout. Bumping the generation marks in-flight work as
    // stale, polling stops, and the thread closes.
    if (e is CoreError && e.unauthorized) {
      generation++; poll?.cancel(); open = null
      repository?.sessionEnded()
      return null
    }
    // Only a CoreError's own message reaches the user, and anything else gets a generic line.
    return if (e is CoreError) e.message else "Momentum sent an unexpected reply."
  }

  fun refresh() = viewModelScope.launch {
    // With no account bound yet, the client isn't initialised, so nothing is fetched.
    if (account == null) return@launch
    loading = true
    try {
      conversations = client.conversations()
      listError = null
      // Both steps below read the list assigned just above, so they must come after it.
      sweepDelivered(conversations)
      publishCounts()
    } catch (e: Exception) { listError = handle(e) }
    // Reached after both success and a handled failure, so the spinner always clears.
    loading = false
  }

  /** A chat reads as unread when its latest message is later than this
   *  device's read cursor for it. */
  fun isUnread(c: Conversation): Boolean = c.at > reads.getLong(readKey(c), 0L)

  /** Mark a conversation read up through `at`. Only ever moves forward, and
   *  republishes the counts when it does. */
  private fun markRead(c: Conversation, at: Long) {
    // A missing cursor counts as 0. For example, with a cursor of 100, markRead at 90 writes
    // nothing and republishes nothing.
    if (at > reads.getLong(readKey(c), 0L)) {
      reads.edit().putLong(readKey(c), at).apply()
      publishCounts()
    }
  }

  /** Recompute the unread chat and unread uni counts from the cached inbox and
   *  the stored read cursors, and hand them to the widget. */
  private fun publishCounts() {
    val uid = account?.userId ?: return
    val ctx = getApplication<Application>()
    val unreadChats = chats.count { isUnread(it) }
    // A null myUni gives null == false, which is false, so only unarchived uni groups are counted.
    val unreadUnis = collegeGroups.count { it.myUni?.archived == false && isUnread(it) }
    ModesWidget.counts(ctx, uid, unreadChats, unreadUnis)
  }

  /**
   * Prefixed with the user id, so two accounts on one device keep separate read cursors in the
   * shared file.
   */
  private fun readKey(c: Conversation) = "${account?.userId}:${key(c)}"
}
