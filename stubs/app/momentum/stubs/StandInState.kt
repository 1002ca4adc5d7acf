// Test stand-in for the Core backend (not the real service): its in-memory state and seed.
package app.momentum.stubs

import java.io.File
import java.security.PublicKey
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class User(
    val id: String,
    val momentumId: String,
    var password: String,
    var name: String,
    val number: String,
    val edition: String,
    val ageGroup: String,
    var minorLock: Boolean,
    /** "active" or "deletion_pending". */
    var lifecycle: String,
    /** Epoch ms after which a pending deletion can't be cancelled; 0 when none. */
    var deleteAfter: Long,
    /** The social profile: its id is the user id. */
    var username: String = "",
    var bio: String = "",
    var private: Boolean = false,
)

class Session(
    val token: String,
    val userId: String,
    val createdAt: Long,
    /** The fingerprint device key it was opened with, or null for a password sign-in. */
    val deviceId: String?,
    val appInterface: String,
    val deviceLabel: String,
)

/** A fingerprint sign-in key enrolled with `POST /api/v2/devices`. */
class DeviceKey(
    val id: String,
    val userId: String,
    val name: String,
    val publicKey: PublicKey,
    val createdAt: Long,
    var lastUsed: Long,
)

class Challenge(val id: String, val deviceId: String, val challenge: String, val expiresAt: Long)

/** A fresh-auth proof; kind "reauth" (signed in) or "restore" (cancel a pending deletion). */
class Proof(val value: String, val userId: String, val kind: String, val expiresAt: Long)

class SecurityEvent(val id: String, val userId: String, val kind: String, val text: String, val at: Long)

class Organization(
    val id: String,
    val name: String,
    val kind: String,
    /** userId → roles (student, teacher, head, admin). */
    val roles: MutableMap<String, MutableList<String>>,
    /** userId → roll number. */
    val rollNos: MutableMap<String, String>,
)

class SchoolClass(
    val id: String,
    val orgId: String,
    var name: String,
    val teachers: MutableList<String>,
    val students: MutableList<String>,
)

/** One handled request, for tests that check what the app sent. */
class Seen(val method: String, val path: String, val status: Int, val userId: String?, val at: Long)

/**
 * Everything the stand-in knows. Not thread-safe by itself: the server runs each handler
 * under [lock]; tests go through [CoreStandIn.read].
 */
class StandInState(private val seed: JSONObject) {
    val lock = Object()

    /** The clock every handler reads; tests may move it to reach an expiry. */
    var clock: () -> Long = System::currentTimeMillis
    fun now(): Long = clock()

    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>()
    val devices = LinkedHashMap<String, DeviceKey>()
    val challenges = HashMap<String, Challenge>()
    val proofs = HashMap<String, Proof>()
    val events = mutableListOf<SecurityEvent>()
    val organizations = LinkedHashMap<String, Organization>()
    val classes = LinkedHashMap<String, SchoolClass>()
    /** `/api/health` capabilities; a test may switch one off to see the app refuse sign-in. */
    val capabilities = LinkedHashMap<String, Boolean>()
    val requests = mutableListOf<Seen>()
    val profiles = ProfilesData()
    val social = SocialData()
    val inbox = InboxData()
    val calls = CallsData()
    val watch = WatchData()
    val safety = SafetyData()
    val security = SecurityData()
    val uni = UniData()
    val reels = ReelsData()
    val push = PushData()
    val updates = UpdatesData()
    val account = AccountData()
    val app = AppData()
    val feedback = FeedbackData()
    val orgPages = OrgPagesData()
    val tags = TagsData()
    private val failures = HashMap<String, MutableList<Long>>()

    init { reset() }

    fun reset() = synchronized(lock) {
        listOf(users, sessions, devices, challenges, proofs, organizations, classes, capabilities, failures).forEach { it.clear() }
        events.clear()
        requests.clear()
        clock = System::currentTimeMillis
        CAPABILITIES.forEach { capabilities[it] = true }
        loadSeed(seed)
        profiles.load(seed, this)
        social.load(seed, this)
        inbox.load(seed, this)
        calls.load(seed, this)
        watch.load(seed, this)
        safety.load(seed, this)
        security.load(seed, this)
        uni.load(seed, this)
        reels.load(seed, this)
        push.load(seed, this)
        updates.load(seed, this)
        account.load(seed, this)
        app.load(seed, this)
        feedback.load(seed, this)
        orgPages.load(seed, this)
        tags.load(seed, this)
    }

    private fun loadSeed(seed: JSONObject) {
        val list = seed.optJSONArray("users") ?: JSONArray()
        for (i in 0 until list.length()) {
            val u = list.getJSONObject(i)
            val id = uuid(u.getString("id"))
            val days = u.optInt("deleteAfterDays", 0)
            users[id] = User(
                id = id,
                momentumId = u.getString("momentumId"),
                password = u.getString("password"),
                name = u.getString("name"),
                number = u.getString("number").also { require(ROUTE.matches(it)) { "Bad route number $it" } },
                edition = u.optString("edition", "normal"),
                ageGroup = u.optString("ageGroup", "adult"),
                minorLock = u.optBoolean("minorLock", false),
                lifecycle = u.optString("lifecycle", "active"),
                deleteAfter = if (days != 0) now() + days * DAY else 0L,
                username = u.optString("username").also { name ->
                    require(USERNAME.matches(name) && users.values.none { it.username == name }) { "Bad or repeated username $name" }
                },
                bio = u.optString("bio"),
                private = u.optBoolean("private", false),
            )
        }
        val uni = seed.optJSONObject("university") ?: return
        val org = Organization(uuid(uni.getString("id")), uni.getString("name"), "education", LinkedHashMap(), LinkedHashMap())
        val members = uni.optJSONArray("members") ?: JSONArray()
        for (i in 0 until members.length()) {
            val m = members.getJSONObject(i)
            val userId = uuid(m.getString("userId"))
            org.roles[userId] = strings(m.optJSONArray("roles")).toMutableList()
            m.optString("rollNo", "").ifEmpty { null }?.let { org.rollNos[userId] = it }
        }
        organizations[org.id] = org
        val seeded = uni.optJSONArray("classes") ?: JSONArray()
        for (i in 0 until seeded.length()) {
            val c = seeded.getJSONObject(i)
            val id = uuid(c.getString("id"))
            classes[id] = SchoolClass(id, org.id, c.getString("name"),
                strings(c.optJSONArray("teachers")).toMutableList(), strings(c.optJSONArray("students")).toMutableList())
        }
    }

    fun userByMomentumId(momentumId: String): User? {
        val canonical = momentumId.trim().uppercase()
        return users.values.firstOrNull { it.momentumId == canonical }
    }

    /** Opens a session for [user] and returns its token (tests may use it to skip the sign-in form). */
    fun openSession(user: User, deviceId: String? = null, appInterface: String = "spaces", deviceLabel: String = ""): Session {
        val session = Session(randomToken(), user.id, now(), deviceId, appInterface, deviceLabel)
        sessions[session.token] = session
        security.signedIn(this, session)
        return session
    }

    fun sessionsOf(userId: String): List<Session> = sessions.values.filter { it.userId == userId }

    /** Ends every session of [userId] (password change, deletion, …). */
    fun endSessions(userId: String) { sessions.values.removeAll { it.userId == userId } }

    fun issueProof(userId: String, kind: String): Proof {
        val proof = Proof(randomToken(), userId, kind, now() + PROOF_MS)
        proofs[proof.value] = proof
        return proof
    }

    /** True when [value] is a live proof of [kind] for [userId]; [consume] makes it single-use. */
    fun proofValid(value: String?, userId: String?, kind: String = "reauth", consume: Boolean = false): Boolean {
        val proof = proofs[value ?: return false] ?: return false
        if (proof.expiresAt <= now()) { proofs.remove(proof.value); return false }
        if (proof.kind != kind || (userId != null && proof.userId != userId)) return false
        if (consume) proofs.remove(proof.value)
        return true
    }

    fun event(userId: String, kind: String, text: String) {
        events += SecurityEvent(newId(), userId, kind, text, now())
    }

    /** Counts failed attempts per key in a sliding window; true once the key is over the limit. */
    fun limited(key: String): Boolean {
        val recent = failures[key] ?: return false
        recent.removeAll { it <= now() - LIMIT_WINDOW_MS }
        return recent.size >= LIMIT_FAILURES
    }

    fun failed(key: String) { failures.getOrPut(key) { mutableListOf() } += now() }
    fun succeeded(key: String) { failures.remove(key) }

    internal fun log(method: String, path: String, status: Int, userId: String?) {
        requests += Seen(method, path, status, userId, now())
        if (requests.size > 500) requests.removeAt(0)
    }

    companion object {
        const val DAY = 24L * 60 * 60 * 1000
        const val PROOF_MS = 10L * 60 * 1000
        const val CHALLENGE_MS = 2L * 60 * 1000
        const val LIMIT_FAILURES = 10
        const val LIMIT_WINDOW_MS = 15L * 60 * 1000

        val CAPABILITIES = listOf(
            "identityManagementV2", "journalReady", "credentialRevocationV2", "identityManagement",
            "passwordAuthentication", "reelsStudio", "chatFiles", "managedRide",
        )
        val UUID_SHAPE = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        val ROUTE = Regex("[A-Za-z0-9-]{1,64}")
        /** Lower-case, as the app looks usernames up. */
        val USERNAME = Regex("[a-z0-9_]{3,30}")

        private val random = SecureRandom()

        /** A new lower-case UUID, the id shape the app accepts. */
        fun newId(): String = UUID.randomUUID().toString().lowercase()

        /** 32 random bytes, base64url without padding. */
        fun randomToken(): String = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

        internal fun uuid(text: String): String = text.also { require(UUID_SHAPE.matches(it)) { "Seed ids must be lower-case UUIDs: $it" } }

        internal fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }
    }
}

/** Finds and reads the seed file. */
object Seed {
    const val PATH = "stubs/seed.json"

    /**
     * `-Dmomentum.seed=<file>` if set; else `stubs/seed.json` under the working directory or one
     * of its parents; else `seed.json` at the class-path root (stubs/ added as a resource root).
     */
    fun load(): JSONObject = JSONObject(text())

    fun text(): String {
        System.getProperty("momentum.seed")?.let { return File(it).readText() }
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            val file = File(dir, PATH)
            if (file.isFile) return file.readText()
            dir = dir.parentFile
        }
        val stream = Seed::class.java.getResourceAsStream("/seed.json")
            ?: error("No seed: $PATH isn't under ${System.getProperty("user.dir")} and seed.json isn't on the class path.")
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
