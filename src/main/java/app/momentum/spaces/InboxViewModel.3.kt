package app.momentum.spaces

import android.app.Application
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import app.momentum.account.ChatExtras
import app.momentum.account.ChatMessage
import app.momentum.account.Conversation
import app.momentum.account.E2E
import app.momentum.account.InboxClient

class InboxViewModel(application: Application) : AndroidViewModel(application) {

    internal lateinit var client: InboxClient

    /** Unsent text per chat, keyed by [key]. */
    val drafts = mutableStateMapOf<String, String>()

    /** Message the user is replying to (quoted). Reset when it's sent. */
    var replyTo: ChatMessage? by mutableStateOf(null)

    /** This phone's end-to-end identity, plus each chat's key state. */
    private lateinit var e2e: E2EKeys
    /** Bumped when an encryption switch or key changes, so readers of the state re-run. */
    var e2eVersion by mutableStateOf(0)
        private set
    /** Plaintext of secret messages, by client id (or message id when there is none). */
    private val unsealed = mutableMapOf<String, String>()
    /** Derived chat keys, so we don't redo the maths for every message. */
    private val chatKeys = mutableMapOf<String, E2E.ChatKey?>()
    /** Secret messages we can't open with any key this phone still holds. Kept so
     *  we don't retry each one every pass. */
    private val unopenable = mutableSetOf<String>()

    /** A short error message shown to the user, or null. */
    var photoError by mutableStateOf<String?>(null)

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
}
