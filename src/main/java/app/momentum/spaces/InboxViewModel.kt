package app.momentum.spaces

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.ChatExtras
import app.momentum.account.ChatFile
import app.momentum.account.ChatFiles
import app.momentum.account.ChatMessage
import app.momentum.account.ChatPhoto
import app.momentum.account.Contact
import app.momentum.account.Conversation
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.DemoReceiptsClient
import app.momentum.account.E2E
import app.momentum.account.E2EKeys
import app.momentum.account.GroupInfo
import app.momentum.account.GroupMember
import app.momentum.account.InboxClient
import app.momentum.account.MessageMerge
import app.momentum.account.Person
import app.momentum.account.ReceiptState
import app.momentum.account.Receipts
import app.momentum.account.SocialClient
import app.momentum.account.UniGroupDetail
import app.momentum.account.UniGroupsClient
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The inbox + open thread, alive for the whole signed-in session. */
class InboxViewModel(application: Application) : AndroidViewModel(application) {
  private var account: Account? = null
  private var repository: AccountRepository? = null
  internal lateinit var client: InboxClient
  private lateinit var people: SocialClient
  internal lateinit var uniClient: UniGroupsClient
  private var poll: Job? = null
  /** Read cursors, local and per account. */
  private val reads = application.getSharedPreferences("spaces-next-inbox-reads", 0)

  /** Lists are held in `mutableStateOf` and replaced as a whole, never edited
   *  in place. */
  var conversations by mutableStateOf<List<Conversation>>(emptyList()); internal set
  var loading by mutableStateOf(false); private set
  var listError by mutableStateOf<String?>(null); private set

  var open by mutableStateOf<Conversation?>(null); internal set
  var receipt by mutableStateOf<ReceiptState?>(null); private set
  var readReceipts by mutableStateOf(true); internal set
  var messages by mutableStateOf<List<ChatMessage>>(emptyList()); internal set
  var hasOlder by mutableStateOf(false); private set
  var loadingOlder by mutableStateOf(false); private set
  var threadError by mutableStateOf<String?>(null); private set

  private var receiptsClient: DemoReceiptsClient? = null
  /** The last `at` reported as read, per conversation. */
  private val readReported = mutableMapOf<String, Long>()
  /** The last `at` reported as delivered, per conversation. */
  internal val deliveredReported = mutableMapOf<String, Long>()
  internal val swept = mutableMapOf<String, Long>()
  /** Drafts per conversation, so they survive switching threads. In memory
   *  only. */
  val drafts = mutableStateMapOf<String, String>()
  /** Sends not yet acknowledged by the server, per conversation. */
  private val outbox = mutableMapOf<String, List<ChatMessage>>()
  var e2eVersion by mutableStateOf(0); private set
  /** Tokens we couldn't open, recorded so a refresh doesn't retry them. */
  private val unopenable = mutableSetOf<String>()
  /** Why opening a shared photo failed. */
  var photoError by mutableStateOf<String?>(null); private set
  private val photos = PhotosCache()

  /** The open conversation's uni detail. */
  var uni by mutableStateOf<UniGroupDetail?>(null); private set
  var uniError by mutableStateOf<String?>(null); private set
  var uniBusy by mutableStateOf(false); private set
  var uniLost by mutableStateOf(false); private set
  /** Whether the server lets a chat send a file (`chatFiles` in the health
   *  capabilities). */
  var filesEnabled by mutableStateOf(false); private set
  /** Whether the group list is expanded. */
  var groupsOpen by mutableStateOf(false)
  /** Bumped when an account enters and when the session ends, so work started
   *  for an earlier world can tell it is stale. */
  internal var generation = 0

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
    unsealed.clear(); chatKeys.clear(); unopenable.clear(); e2eVersion++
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
    receiptsClient?.let { client -> viewModelScope.launch { BindReadReceipts(client, this@InboxViewModel).run() } }
    refresh()
  }

  /** Returns a message for the UI to show, or null when it was a logout. */
  internal suspend fun handle(e: Throwable): String? {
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
  internal fun markRead(c: Conversation, at: Long) {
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

    fun openConversation(c: Conversation) {
        generation += 1
        val gen = generation
        open = c
        replyTo = null
        // Pending sends show at once. The server page is merged over them when it arrives.
        messages = outbox[key(c)] ?: emptyList()  // resume pending
        hasOlder = false
        threadError = null
        receipt = null
        uni = null
        uniError = null
        uniLost = false
        if (c.myUni != null) viewModelScope.launch { checkUni(c, gen) }
        viewModelScope.launch {
            try {
                val page = client.thread(c)
                if (gen != generation) return@launch
                messages = MessageMerge.merge(page.messages, outbox[key(c)] ?: emptyList())
                hasOlder = page.hasMore
                syncReceipts(c, gen)
                // An empty page yields 0, so the conversation's own timestamp is used instead.
                markRead(c, maxOf(c.at, page.messages.lastOrNull()?.at ?: 0L))
            } catch (e: Exception) {
                val s = handle(e)
                if (gen == generation) threadError = s
            }
        }
        startPolling(c, gen)
    }

    /**
     * DM receipts: report the newest message from the other side (as read too if the toggle is
     * on), then fetch the receipt state for the thread. No-op for groups / no client; the state
     * is only applied while the thread is still the open one.
     */
    internal suspend fun syncReceipts(c: Conversation, gen: Int) {
        val rc = receiptsClient ?: return
        if (c.isGroup) return
        val newest = Receipts.newestFromThem(messages)
        // Reports go out only when a newer message from them appears, so repeated syncs and polls
        // don't resend the same value.
        if (newest > (readReported[c.route] ?: 0L)) {
            try {
                rc.report(c.route, newest, if (readReceipts) newest else null)
                readReported[c.route] = newest
                // maxOf keeps the delivered mark from moving backwards if the sweep already
                // reported a later one.
                deliveredReported[c.route] = maxOf(deliveredReported[c.route] ?: 0L, newest)
            } catch (_: Throwable) { /* best-effort */ }
        }
        // A failed state fetch leaves the current receipt untouched.
        val state = try { rc.state(c.route) } catch (_: Throwable) { return }
        // Both the generation and the route must still match. Otherwise this state would be shown
        // on another thread.
        if (gen == generation && open?.route == c.route) receipt = state
    }

    /**
     * Sweep newly-seen DM conversations for delivery: report the freshest message of each as
     * delivered. At most 5 per sweep, and per-route monotonic (`swept`).
     */
    private fun sweepDelivered(list: List<Conversation>) {
        val rc = receiptsClient ?: return
        // At most 5 routes per sweep. A route qualifies only when its latest activity is newer
        // than what was already swept.
        val fresh = list
            .filter { !it.isGroup && it.at > (swept[it.route] ?: 0L) }
            .take(5)
        if (fresh.isEmpty()) return
        viewModelScope.launch {
            for (c in fresh) {
                // The route is marked before the call, so a failed report is not retried in a
                // later sweep.
                swept[c.route] = c.at
                deliveredReported[c.route] = maxOf(deliveredReported[c.route] ?: 0L, c.at)
                try { rc.report(c.route, c.at, null) } catch (_: Throwable) { /* best-effort */ }
            }
        }
    }

    /** Toggle DM read receipts: push the setting and, on turning ON, resume read reporting
     *  for the open thread. */
    fun changeReadReceipts(on: Boolean) {
        val rc = receiptsClient ?: return
        readReceipts = on
        viewModelScope.launch {
            ChangeReadReceipts(rc, on, this@InboxViewModel).run()
            if (on) open?.let { syncReceipts(it, generation) }
        }
    }

    /** Open a DM with a contact: reuse the live conversation if we have one, else enter a fresh shell. */
    fun openContact(contact: Contact) {
        val existing = conversations.firstOrNull { !it.isGroup && it.route == contact.route }
        if (existing != null) openConversation(existing.copy(displayId = existing.displayId ?: contact.displayId))
        else openConversation(Conversation(contact.route, false, contact.name, contact.displayId, "", 0))
    }

    private fun startPolling(c: Conversation, gen: Int) {
        // Only one poller runs at a time. The previous thread's loop is stopped here.
        poll?.cancel()
        // Refresh the open thread until another conversation is opened.
        poll = viewModelScope.launch { pollInbox(gen, this@InboxViewModel, c) }
    }

    fun loadOlder() {
        val c = open ?: return
        // The oldest confirmed message is the paging cursor. Without one there is nothing to page
        // from.
        val first = messages.firstOrNull { it.isConfirmed } ?: return
        val before = first.seq
        val gen = generation
        loadingOlder = true
        viewModelScope.launch {
            try {
                val page = client.thread(c, before = before)
                if (gen == generation) {
                    messages = MessageMerge.merge(page.messages, messages)
                    hasOlder = page.hasMore
                }
            } catch (e: Exception) {
                val s = handle(e)
                if (gen == generation) threadError = s
            }
            // Cleared on success, failure, or a thread switch alike.
            loadingOlder = false
        }
    }

    /** Message the user is replying to (quoted). Reset when it's sent. */
    var replyTo: ChatMessage? by mutableStateOf(null)

    /** This phone's end-to-end identity, plus each chat's key state. */
    private lateinit var e2e: E2EKeys
    /** Plaintext of secret messages, by client id (or message id when there is none). */
    private val unsealed = mutableMapOf<String, String>()
    /** Derived chat keys, so we don't redo the maths for every message. */
    private val chatKeys = mutableMapOf<String, E2E.ChatKey?>()

    /** Send the given text to the open chat, trimmed. */
    fun post(text: String) {
        val c = open ?: return
        sendText(c, text.trim(), fromDraft = false)
    }

    /** The profile id behind a chat, or null if there isn't one. */
    suspend fun profileIdFor(c: Conversation): String? {
        val display = c.displayId ?: return null
        return runCatching { client.resolve(display).profileId }.getOrNull()
    }

    /** Send whatever is in the box. */
    fun send() {
        val c = open ?: return
        val raw = drafts[key(c)].orEmpty().trim()
        // A whitespace-only draft sends nothing and is not cleared.
        if (raw.isEmpty()) return
        // If we're replying to something, wrap the text as a reply to the quoted item.
        val target = replyTo
        val text = if (target != null) {
            // If reply() returns null the quote is dropped and the plain text is sent, yet replyTo
            // is still cleared.
            ChatExtras.reply(itemText(target, c.title), raw) ?: raw
        } else {
            raw
        }
        sendText(c, text, fromDraft = true)
    }

    /** The words that stand for a given message when the app itself writes them:
     *  in a reply, or inside the reaction it points at. */
    fun itemText(m: ChatMessage, chatTitle: String): String = when (m.type) {
        "image" -> "📷 Photo"
        "file" -> "📎 " + (m.file?.name ?: "File")
        else -> shownText(m, chatTitle)
    }

    /** Send a reaction to a message. See [ChatExtras]. */
    fun react(m: ChatMessage, emoji: String) {
        val c = open ?: return
        // Reactions go through post, so they are trimmed, sealed when the chat is encrypted, and
        // leave the draft and quote untouched.
        post(ChatExtras.react(emoji, itemText(m, c.title)))
    }

    /** Take this phone's reaction off a message. */
    fun unreact(m: ChatMessage) {
        val c = open ?: return
        post(ChatExtras.unreact(itemText(m, c.title)))
    }

    /** The one way a message goes out, from the box, a reaction, or a reply. */
    private fun sendText(c: Conversation, text: String, fromDraft: Boolean) {
        // Empty text is dropped silently; only the over-length case shows an error. Length counts
        // UTF-16 units.
        if (text.isEmpty() || text.length > 2000) {
            if (text.length > 2000) photoError = "This message is too long."
            return
        }
        // Seal it when the chat is encrypted.
        val outgoing = if (e2eState(c) == E2EState.On) {
            // This limit is checked on the plaintext and is separate from the 2000-character cap
            // above.
            if (!E2E.fits(text)) {
                photoError = "This message is too long to encrypt. Split it into two."
                return
            }
            // A missing chat key is thrown inside runCatching so it gets the same error as a
            // failed seal.
            runCatching { E2E.seal(chatKey(c) ?: error("no key"), text) }.getOrNull() ?: run {
                photoError = "Couldn't encrypt this message."
                return
            }
        } else {
            text
        }
        // The draft and quote are cleared only after sealing succeeded, so a message that failed
        // to encrypt stays in the box.
        if (fromDraft) {
            drafts[key(c)] = ""
            replyTo = null
        }
        photoError = null
        val clientId = InboxClient.newClientId()
        val local = ChatMessage("local", clientId, Long.MAX_VALUE, true, null, "text",
            outgoing, System.currentTimeMillis(), true)
        // The plaintext we know already: keep it with the id, or the sender's own
        // bubble would read back as ciphertext.
        if (outgoing !== text) unsealed[clientId] = text
        updateLocal(c, local)
        deliver(c, local)
    }

    // --- End-to-end state ---

    /** Where this chat's secret messages stand. */
    fun e2eState(c: Conversation): E2EState {
        e2eVersion; // read so the composable re-runs when this changes
        // Group chats are not end-to-end encrypted.
        if (c.isGroup) return E2EState.Unavailable
        val on = e2e.isOn(c.route)
        val peer = e2e.peerKey(c.route)
        // Both sides on and a peer key known gives On; only ours gives Waiting; only theirs gives
        // Invited.
        return when {
            on && peer != null -> E2EState.On
            on -> E2EState.Waiting
            peer != null -> E2EState.Invited
            else -> E2EState.Off
        }
    }

    fun e2eChanged(c: Conversation): Boolean {
        e2eVersion
        return e2e.changed(c.route)
    }

    /** Whether this chat's safety number has been confirmed against the other phone's. */
    fun e2eVerified(c: Conversation): Boolean {
        e2eVersion
        return e2e.verified(c.route)
    }

    /** Record whether the two phones' safety numbers were compared and matched. */
    fun setVerified(c: Conversation, on: Boolean) {
        e2e.setVerified(c.route, on)
        // Bumped after the write so readers that re-run see the new value.
        e2eVersion++
    }

    /** The safety number for this chat, or null before the other key has arrived. */
    fun securityCode(c: Conversation): String? {
        val peer = e2e.peerKey(c.route) ?: return null
        return E2E.securityCode(e2e.publicKey, peer)
    }

    /** The chat key for a peer key, or null if there isn't one. Takes the peer key
     *  as an argument so that earlier peer keys can be tried too. */
    private fun chatKey(c: Conversation, peer: ByteArray? = e2e.peerKey(c.route)): E2E.ChatKey? {
        val key = peer ?: return null
        // The key bytes are Base64-encoded because a ByteArray map key would match only the same
        // array instance, not equal contents.
        val id = Base64.encodeToString(key, Base64.NO_WRAP)
        // getOrPut treats a stored null as absent, so a derivation that failed is retried on every
        // call rather than cached.
        return chatKeys.getOrPut(id) {
            runCatching { E2E.chatKey(e2e.pair.private, e2e.publicKey, key) }.getOrNull()
        }
    }

    /** Turn secret messages on for this chat and post our key to it. */
    fun turnOnE2E() {
        val c = open ?: return
        if (c.isGroup) return
        e2e.turnOn(c.route)
        e2eVersion++
        postMyKey(c)
    }

    /** Look through the chat for the other side's newest key and act on it. */
    fun scanKeys() {
        val c = open ?: return
        if (c.isGroup) return
        // Take the newest confirmed key announcement from the other side.
        val latest = messages
            .filter { !it.fromMe && it.isConfirmed && E2E.isKeyMessage(it.content) }
            .maxByOrNull { it.seq } ?: return
        val key = E2E.keyIn(latest.content) ?: return
        val knownBefore = e2e.peerSeq(c.route)
        // The seq comes along so a newer key supersedes an earlier one.
        val adopted = e2e.rememberPeer(c.route, key, latest.seq)
        // A replaced key may open messages that failed before, so retry them.
        if (e2e.peerSeq(c.route) != knownBefore) {
            e2eVersion++
            unopenable.clear()
        }
        // Answer with our own key if our end is on and the peer key is new.
        if (adopted && e2e.isOn(c.route)) {
            postMyKey(c)
        }
    }

    private fun postMyKey(c: Conversation) {
        val clientId = InboxClient.newClientId()
        val announcement = E2E.keyMessage(e2e.publicKey)
        val local = ChatMessage("local", clientId, Long.MAX_VALUE, true, null, "text",
            announcement, System.currentTimeMillis(), true)
        updateLocal(c, local)
        deliver(c, local)
    }

    /** The highest seq of a confirmed key announcement in the open chat, or Long.MAX_VALUE if none. */
    fun sealedSince(): Long =
        messages.filter { it.isConfirmed && E2E.isKeyMessage(it.content) }
            .maxOfOrNull { it.seq } ?: Long.MAX_VALUE

    // --- A message's contents ---

    /** What a message reads as on this phone. */
    fun shownText(m: ChatMessage, chatTitle: String): String {
        val content = m.content
        if (E2E.isKeyMessage(content)) {
            return if (m.fromMe) "🔐 You turned on end-to-end encryption."
            else "🔐 $chatTitle turned on end-to-end encryption."
        }
        if (E2E.isEncrypted(content)) {
            // Falling back to the server id keeps the lookup consistent with what was stored for
            // our own sends by client id.
            val cid = if (m.clientId.isBlank()) m.id else m.clientId
            val plain = unsealed[cid] ?: run {
                if (cid in unopenable) return "🔒 This message can't be decrypted on this phone."
                // With no open chat the message is not marked unopenable, so it is tried again
                // later.
                val c = open ?: return "🔒 Encrypted message"
                // Try the current peer key first, then every earlier one this chat has known.
                val candidates = listOfNotNull(e2e.peerKey(c.route)) + e2e.peerKeys(c.route)
                // ByteArray equality is by reference, so duplicates are compared by contents; the
                // current peer key usually also appears in peerKeys and is tried only once.
                val opened = candidates.distinctBy { it.toList() }
                    .firstNotNullOfOrNull { peer ->
                        E2E.open(chatKey(c, peer) ?: return@firstNotNullOfOrNull null, content)
                    }
                // A success is cached by id; a failure stays in unopenable until scanKeys adopts a
                // newer peer key.
                opened?.also { unsealed[cid] = it } ?: run {
                    unopenable += cid
                    return "🔒 This message can't be decrypted on this phone."
                }
            }
            return plain
        }
        return m.preview
    }

    fun isSealed(m: ChatMessage): Boolean = E2E.isEncrypted(m.content)

    val shareStatus = mutableStateMapOf<String, String>()

    fun sendPhoto(uri: Uri) {
        val c = open ?: return
        viewModelScope.launch {
            photoError = null
            val content = runCatching {
                withContext(Dispatchers.Default) { sendPhotoContent(this@InboxViewModel, uri) }
            }
            content.onSuccess { payload ->
                val local = ChatMessage(
                    "local", InboxClient.newClientId(), Long.MAX_VALUE, true, null,
                    "image", payload, System.currentTimeMillis(), true,
                )
                updateLocal(c, local)
                deliver(c, local)
            }.onFailure { e ->
                photoError = e.message ?: "That photo couldn't be used. Try another."
            }
        }
    }

    internal fun prepare(uri: Uri): ByteArray {
        val bitmap = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(getApplication<Application>().contentResolver, uri)
        ) { d, info, _ ->
            // Scale the longest side down to 1600 px.
            val max = maxOf(info.size.width, info.size.height)
            // For example, 4000×3000 gives f = 0.4 and a target of 1600×1200. Smaller images keep
            // their size.
            if (max > 1600) {
                val f = 1600f / max
                d.setTargetSize((info.size.width * f).toInt(), (info.size.height * f).toInt())
            }
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        return compress(bitmap)
    }

    /** JPEG-encodes, lowering the quality step by step until the result fits. */
    private fun compress(bitmap: Bitmap): ByteArray {
        // Tries qualities 85, 75, 65, 55 and 45, then stops, because the loop ends once the
        // decremented value reaches 35.
        var quality = 85
        var bytes: ByteArray
        do {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            bytes = stream.toByteArray()
            quality -= 10
        } while (bytes.size > 1_900_000 && quality > 35)
        // If 45 still doesn't fit, this throws, and sendPhoto shows this message as photoError.
        require(bytes.size <= 1_900_000) { "This photo is too large to send." }
        return bytes
    }

    internal fun reencode(bytes: ByteArray): ByteArray {
        val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
        val bitmap = ImageDecoder.decodeBitmap(source) { d, info, _ ->
            // Scale the longest side down to 1600 px.
            val max = maxOf(info.size.width, info.size.height)
            if (max > 1600) {
                val f = 1600f / max
                d.setTargetSize((info.size.width * f).toInt(), (info.size.height * f).toInt())
            }
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        return compress(bitmap)
    }

    fun cachedPhoto(m: ChatMessage): ImageBitmap? =
        photos.get(m.clientId.ifBlank { m.id })

    suspend fun photo(m: ChatMessage): ImageBitmap? {
        val k = m.clientId.ifBlank { m.id }
        // Failed decodes are not cached, so they are retried on the next call.
        photos.get(k)?.let { return it }
        // Returns null when the content holds no photo bytes or they don't decode.
        val bytes = ChatPhoto.bytes(m.content) ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } ?: return null
        photos.put(k, bitmap)
        return bitmap
    }

    fun shareTo(c: Conversation, text: String, photo: (suspend () -> ByteArray?)? = null) {
        val k = key(c)
        val sealed = e2eState(c) == E2EState.On
        // Photos are not shared into end-to-end encrypted chats.
        val attach = if (sealed) null else photo
        var body = text.trim()
        if (sealed) {
            // Trims 20 characters at a time until the plaintext fits the sealed size limit.
            while (!E2E.fits(body)) body = body.dropLast(20)
        } else {
            body = body.take(2000)
        }
        if (sealed && body.isNotEmpty()) {
            // If the key is missing or sealing throws, the share is dropped without any status.
            body = runCatching { E2E.seal(chatKey(c)!!, body) }.getOrElse { return }
        }
        // Checked after trimming and sealing, so whitespace-only text or a body cut down to
        // nothing sends nothing. Only one share per conversation runs until it fails, which
        // removes the status.
        if (body.isEmpty() || shareStatus[k] == "sending" || shareStatus[k] == "sent") return
        shareStatus[k] = "sending"
        val local = ChatMessage(
            "local", InboxClient.newClientId(), Long.MAX_VALUE, true, null,
            "text", body, System.currentTimeMillis(), true,
        )
        updateLocal(c, local)
        viewModelScope.launch {
            try {
                client.send(c, local.clientId, local.content, local.type)
                outbox[k] = (outbox[k] ?: emptyList()).filter { it.clientId != local.clientId }
                // The photo goes out only after the text succeeded. It is re-encoded under the
                // same 1600 px and size limits.
                attach?.invoke()?.let { bytes ->
                    client.send(c, InboxClient.newClientId(), shareContent(this@InboxViewModel, bytes), "image")
                }
                shareStatus[k] = "sent"
                refresh()
            } catch (e: Exception) {
                shareStatus.remove(k)
                updateLocal(c, local.copy(pending = false, failed = true))
            }
        }
    }

    fun retry(message: ChatMessage) {
        val c = open ?: return
        // Messages that got a permanent client error stay failed, because resending the same
        // content would be refused again.
        if (message.refusal != null) return
        val again = message.copy(pending = true, failed = false)
        updateLocal(c, again)
        deliver(c, again)
    }

    /** Replaces the message with the same client id in the outbox and, if its thread is open, on screen. */
    private fun updateLocal(c: Conversation, m: ChatMessage) {
        val k = key(c)
        // The newest copy replaces any earlier one with the same client id.
        outbox[k] = (outbox[k] ?: emptyList()).filter { it.clientId != m.clientId } + m
        if (open?.let { key(it) } == k) {
            messages = MessageMerge.merge(messages.filter { it.clientId != m.clientId }, listOf(m))
        }
    }

    private fun deliver(c: Conversation, local: ChatMessage) {
        val k = key(c)
        viewModelScope.launch {
            try {
                val sent = client.send(c, local.clientId, local.content, local.type)
                outbox[k] = (outbox[k] ?: emptyList()).filter { it.clientId != local.clientId }
                // The server copy replaces the local one only if this thread is still open.
                // Otherwise only the outbox entry is dropped.
                if (open?.let { key(it) } == k) {
                    messages = MessageMerge.merge(messages.filter { it.clientId != local.clientId }, listOf(sent))
                }
                markRead(c, sent.at)
                refresh()
            } catch (e: Exception) {
                // Authorization failures go to handle and leave the message as it is instead of
                // marking it failed.
                if (e is CoreError && e.unauthorized) {
                    handle(e)
                    return@launch
                }
                // Client errors other than timeout and rate limiting are final: keep the reason.
                val permanent = e is CoreError && e.status in 400..499 && e.status !in setOf(408, 429)
                updateLocal(c, local.copy(pending = false, failed = true, refusal = if (permanent) e.message else null))
                if (e is CoreError && e.status == 503 && local.type == "image") {
                    photoError = e.message
                }
            }
        }
    }

    fun close() {
        generation++
        poll?.cancel()
        open = null
        replyTo = null
        messages = emptyList()
        threadError = null
        refresh()
    }

    /**
     * The prefix keeps a group and a direct chat with the same route apart.
     */
    fun key(c: Conversation): String = "${if (c.isGroup) "g" else "d"}:${c.route}"

    /** Resolve a Momentum ID to a conversation. */
    suspend fun resolve(identifier: String): Result<Contact> = runCatching {
        client.resolve(identifier)
    }

    /** People search, highest ranked first. An unauthorized error ends the session. */
    suspend fun findPeople(query: String): Result<List<Person>> {
        val outcome = runCatching {
            // For example, "  @alice " becomes "alice". Only one leading @ is stripped.
            val id = query.trim().removePrefix("@")
            people.people(id)
        }
        val error = outcome.exceptionOrNull()
        // With no repository set, the session is left alone, but the failure is still returned.
        if (error is CoreError && error.unauthorized) repository?.sessionEnded()
        return outcome
    }

    /** Like [resolve], but by profile id. An unauthorized error is passed to [handle]. */
    suspend fun chatWith(profileId: String): Result<Contact> {
        val outcome = runCatching { client.resolveProfile(profileId) }
        outcome.exceptionOrNull()?.let { if (it is CoreError && it.unauthorized) handle(it) }
        return outcome
    }

    var groupInfo by mutableStateOf<GroupInfo?>(null)

    var groupBusy by mutableStateOf(false)
        private set
    var groupError by mutableStateOf<String?>(null)

    /** Resolve a picked member to its route, by profile id or else by Momentum ID. */
    internal suspend fun route(p: GroupPick): String = when {
        // profileId takes precedence when both ids are set; momentumId is used only without one.
        p.profileId != null -> client.resolveProfile(p.profileId).route
        p.momentumId != null -> client.resolve(p.momentumId).route
        else -> error("Choose someone.")
    }

    /** Runs a group action with busy on and the previous error cleared. An unauthorized
     *  CoreError goes to [handle]; any other failure is shown as `groupError` (else a
     *  generic line). Busy is always reset. */
    private suspend fun groupAction(block: suspend () -> Unit) {
        groupBusy = true
        groupError = null
        try {
            block()
        } catch (e: Exception) {
            when {
                // An unauthorized error leaves groupError null, because it was cleared before the
                // block ran.
                e is CoreError && e.unauthorized -> handle(e)
                else -> groupError = (e as? CoreError)?.message
                    ?: e.message ?: "Something went wrong. Try again."
            }
        } finally {
            groupBusy = false
        }
    }

    /** Create a group named [name] with the picked members. `done` fires on success;
     *  failures surface as groupError. */
    fun createGroup(name: String, picks: List<GroupPick>, done: () -> Unit) = viewModelScope.launch {
        groupAction {
            // Each pick is resolved to its route before the group is created.
            CreateGroup(picks, this@InboxViewModel, name, done).run()
        }
    }

    // upload progress keyed by upload id
    val uploads: SnapshotStateMap<String, Float> = mutableStateMapOf()

    fun loadGroup() = viewModelScope.launch {
        // Does nothing unless a conversation is open and it is a group.
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        // A successful reload clears uniLost, so a group marked lost after leaving shows again.
        groupAction { LoadGroup(this@InboxViewModel, c).run(); uniLost = false }
    }

    fun renameGroup(name: String) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        groupAction { renameGroup(this@InboxViewModel, c, name) }
    }

    fun addToGroup(p: GroupPick) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        groupAction { AddToGroup(this@InboxViewModel, c, p).run() }
    }

    fun removeFromGroup(m: GroupMember) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        groupAction { removeFromGroup(this@InboxViewModel, c, m) }
    }

    /** Hand the admin role to another member; the group info that comes back replaces ours. */
    fun transferAdmin(m: GroupMember) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        groupAction { groupInfo = client.transferAdmin(c.route, m.route) }
    }

    fun leaveGroup(done: () -> Unit) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        // The state is cleared and done() runs only after leaveGroup returns; if it throws, none
        // of these steps run.
        groupAction { LeaveGroup(this@InboxViewModel, c, done).run(); uniLost = true }
    }

    /** A member's profile from the client, or null if the lookup fails. */
    suspend fun memberProfile(m: GroupMember): String? =
        runCatching { client.memberProfile(m.route) }.getOrNull()

    /**
     * The group's id and name as JSON, paired with the routes of up to three members
     * other than us, or null if the lookup fails.
     */
    suspend fun groupForCall(c: Conversation): Pair<JSONObject, List<String>>? = runCatching {
        val info = client.group(c.route)
        val group = JSONObject().put("id", info.id).put("name", info.name)
        // Skips our own entry and keeps at most three routes, so a small group can give fewer or
        // none.
        val via = info.members.filter { !it.isMe }.take(3).map { it.route }
        group to via
    }.getOrNull()

    /**
     * Null while no account is held.
     */
    fun getMyRoute(): String? = account?.route

    /** The uni conversations, for the groups list. */
    val collegeGroups: List<Conversation> get() = conversations.filter { it.myUni != null }

    /** This person's direct conversations only; college groups are a separate section. */
    val chats: List<Conversation> get() = conversations.filter { it.myUni == null }

    /**
     * Opens a direct chat with a group member by profile id. On success [done] runs before the
     * chat is opened; on failure the error is shown in the group section.
     */
    fun messageMember(profileId: String, done: () -> Unit): Job = viewModelScope.launch {
        chatWith(profileId)
            .onSuccess { contact ->
                done()
                openContact(contact)
            }
            .onFailure { e ->
                uniError = (e as? CoreError)?.message ?: "Couldn't open this chat. Try again."
            }
    }

    /**
     * Reloads the group's detail for [c]. Results from an older [gen] are dropped; a changed
     * revision also reloads the thread, and a 403 marks the group as lost.
     */
    internal suspend fun checkUni(c: Conversation, gen: Int) {
        try {
            val detail = uniClient.detail(c.route)
            // The detail call suspends, so a generation bump while it was awaited means this
            // result belongs to replaced state and is dropped.
            if (gen != generation) return
            val oldInfo = uni?.info
            // The thread is refetched only when a previously loaded detail's revision differs; the
            // first load never triggers it.
            val changed = oldInfo != null && oldInfo.revision != detail.info.revision
            uni = detail
            uniError = null
            // Updated only if the open conversation is still this route; otherwise left as is.
            open = open?.takeIf { it.route == c.route }?.copy(myUni = detail.info) ?: open
            conversations = conversations.map {
                if (it.isGroup && it.route == c.route) it.copy(myUni = detail.info) else it
            }
            if (changed) {
                val page = client.thread(c)
                // Checked again because fetching the thread suspends too.
                if (gen == generation) {
                    // Unconfirmed outbox messages are merged in so they stay visible after the
                    // reload.
                    messages = MessageMerge.merge(page.messages, outbox[key(c)] ?: emptyList())
                    hasOlder = page.hasMore
                }
            }
        } catch (e: Exception) {
            // Unauthorized is handled even when the generation is stale; any failure other than
            // this or a current 403 leaves state unchanged.
            if (e is CoreError && e.unauthorized) {
                handle(e)
                return
            }
            if (e is CoreError && e.status == 403 && gen == generation) {
                // On a 403 the group's thread, pending messages and paging are cleared, polling
                // stops, and the list is reloaded.
                uniLost = true
                uni = null
                messages = emptyList()
                outbox.remove(key(c))
                hasOlder = false
                threadError = null
                poll?.cancel()
                refresh()
            }
        }
    }

    /** Loads the detail of the open conversation if it is a uni group. */
    fun loadUni() {
        val c = open?.takeIf { it.myUni != null } ?: return
        // Captured before launching so a result arriving after state is replaced is dropped.
        val gen = generation
        viewModelScope.launch { checkUni(c, gen) }
    }

    /** Runs [block] on the open uni group, tracking [uniBusy] and reporting failures to [uniError]. */
    private fun uniAction(block: suspend (Conversation) -> Unit) {
        // Nothing is launched when no uni group is open.
        val c = open?.takeIf { it.myUni != null } ?: return
        viewModelScope.launch {
            uniBusy = true
            uniError = null
            try {
                block(c)
            } catch (e: Exception) {
                if (e is CoreError && e.unauthorized) {
                    handle(e)
                } else {
                    uniError = (e as? CoreError)?.message ?: e.message ?: "Something went wrong. Try again."
                }
            } finally {
                // Cleared even after a failure or cancellation.
                uniBusy = false
            }
        }
    }

    fun setAnnouncement(on: Boolean) {
        val gen = generation
        uniAction { c ->
            val detail = uniClient.announce(c.route, on)
            if (gen != generation) return@uniAction
            uni = detail
            open = open?.copy(myUni = detail.info)
        }
    }

    /**
     * Pin or unpin a message, then reflect the result.
     *
     * The endpoint hands back the resulting pin list, which replaces the one
     * held for the open Uni thread; the message's flag follows the request.
     */
    fun pin(m: ChatMessage, pinned: Boolean) = uniAction {
        val set = uniClient.pin(it.route, m.id, pinned)
        // If no Uni thread is held, uni stays null.
        uni = uni?.copy(pins = set)
        messages = messages.map { msg -> if (msg.id == m.id) msg.copy(pinned = pinned) else msg }
    }

    /** Unpin a message, looking it up by id alone. */
    fun unpin(messageId: String) = uniAction {
        val set = uniClient.pin(it.route, messageId, false)
        uni = uni?.copy(pins = set)
        messages = messages.map { msg -> if (msg.id == messageId) msg.copy(pinned = false) else msg }
    }

    /**
     * Remove a message for the given reason, drop it from the thread, then
     * recheck the Uni thread.
     */
    fun removeMessage(m: ChatMessage, reason: String, done: () -> Unit) = uniAction {
        uniClient.remove(it.route, m.id, reason)
        messages = messages.filter { msg -> msg.id != m.id }
        done()
        // The recheck runs only after the removal succeeds and the message is gone from the
        // thread.
        checkUni(it, generation)
    }

    // ── Attachments ─────────────────────────────────────────────────────────────

    /** Send a file from a content URI into the open conversation. */
    fun sendFile(uri: Uri) {
        // Without an open conversation, nothing is sent.
        val c = open ?: return
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            photoError = null
            val (name, size) = withContext(Dispatchers.IO) { readFileInfo(resolver, uri) }
            val mime = resolver.getType(uri)
            val filename = ChatFiles.cleanName(name, mime)
            // A negative size means the file's size couldn't be read, so this is checked before
            // the size limits in ChatFiles.problem.
            if (size < 0) {
                photoError = "Spaces couldn't read that file. Try another."
                return@launch
            }
            ChatFiles.problem(filename, size)?.let {
                photoError = it
                return@launch
            }
            val clientId = InboxClient.newClientId()
            val now = System.currentTimeMillis()
            // Shown at once, before the upload finishes.
            val optimistic = ChatMessage(
                id = "local", clientId = clientId, seq = Long.MAX_VALUE,
                fromMe = true, senderName = null, type = "file",
                content = "", at = now, pending = true,
                file = ChatFile(id = "", name = filename,
                    mime = mime.orEmpty(), kind = ChatFiles.kindOf(filename).orEmpty(),
                    bytes = size, url = ""),
            )
            updateLocal(c, optimistic)
            // Upload progress is kept by clientId as a fraction of the total, starting at 0. For
            // example, 512 of 2048 bytes sent is stored as 0.25.
            uploads[optimistic.clientId] = 0f
            val file = try {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    uploadFile(this@InboxViewModel, filename, size, c, resolver, uri, optimistic)
                }
            } catch (e: Exception) {
                // The progress entry is removed on failure as well, so no progress stays shown for
                // a finished attempt.
                uploads.remove(optimistic.clientId)
                // An unauthorized error goes to handle() and leaves the bubble as it is. Any other
                // error keeps the bubble but marks it failed with a message.
                if ((e as? CoreError)?.unauthorized == true) handle(e)
                else updateLocal(c, optimistic.copy(
                    pending = false,
                    failed = true,
                    refusal = (e as? CoreError)?.message ?: "Couldn't send this file. Try again.",
                ))
                return@launch
            }
            uploads.remove(optimistic.clientId)
            // The copy keeps the same clientId, and its text becomes the uploaded file's id.
            val message = optimistic.copy(content = file.id, file = file)
            updateLocal(c, message)
            deliver(c, message)
        }
    }
}
