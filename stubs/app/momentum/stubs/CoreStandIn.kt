// Test stand-in for the Core backend (not the real service): a small in-memory HTTP server.
package app.momentum.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * The Core stand-in: serves the Core paths on 127.0.0.1 from state kept in memory and
 * computed from requests. [start] binds it, [reset] puts the state back to [seed] between
 * tests, [stop] ends it.
 *
 * Endpoint areas are extension functions on [Routes], one file per area
 * ([authArea] for health, sign-in and session); a later area adds its file and one line in
 * [areas].
 */
class CoreStandIn(private val seed: JSONObject = Seed.load()) : AutoCloseable {
    constructor(seedFile: File) : this(JSONObject(seedFile.readText()))

    /** All mutable data. Handlers run while holding [StandInState.lock]. */
    val state = StandInState(seed)

    private val routes = Routes().apply { areas(state) }

    private fun Routes.areas(state: StandInState) {
        authArea(state)
        profilesArea(state)
        socialArea(state)
        inboxArea(state)
        callsArea(state)
        watchArea(state)
        safetyArea(state)
        securityArea(state)
        uniArea(state)
        reelsArea(state)
        pushArea(state)
        updatesArea(state)
        accountArea(state)
        appArea(state)
        feedbackArea(state)
        orgPagesArea(state)
        tagsArea(state)
    }

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The bound port; only after [start]. */
    val port: Int get() = checkNotNull(server) { "The stand-in isn't started." }.address.port

    /** What the app's origins are set to, e.g. `http://127.0.0.1:41234`. */
    val origin: String get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1:[port] (0 = any free port) and starts serving. */
    @Synchronized
    fun start(port: Int = 0): CoreStandIn {
        check(server == null) { "The stand-in is already started." }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        // A cached pool, so a long-polling request never holds up the others.
        val threads = Executors.newCachedThreadPool { task -> Thread(task, "core-stand-in").apply { isDaemon = true } }
        http.executor = threads
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        server = http
        pool = threads
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    override fun close() = stop()

    /** Back to the seed state (sessions, devices, proofs and everything else dropped). */
    fun reset() = state.reset()

    /** Reads (or changes) the state under its lock, e.g. `standIn.read { it.userByMomentumId("VNW-…") }`. */
    fun <T> read(block: (StandInState) -> T): T = synchronized(state.lock) { block(state) }

    /** Paths whose requests wait, outside the state's lock, until [holding] lets them go. */
    private val held = ConcurrentHashMap<String, CountDownLatch>()

    /** Runs [block] (a test looking at what the app shows meanwhile) while requests to [path] wait unanswered; every other request is served. */
    fun <T> holding(path: String, block: () -> T): T {
        val gate = CountDownLatch(1).also { held[path] = it }
        try {
            return block()
        } finally {
            held.remove(path)
            gate.countDown()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val rawPath = exchange.requestURI.rawPath
        var reply: Reply
        var userId: String? = null
        try {
            held[rawPath]?.await()
            val raw = exchange.requestBody.use { it.readBytes() }
            val match = routes.find(method, rawPath)
            reply = if (match == null) {
                val known = routes.pathKnown(rawPath)
                if (known) Reply.error(405, "Method $method isn't allowed on $rawPath.", "method_not_allowed")
                else Reply.error(404, "Endpoint not found: $method $rawPath", "not_found")
            } else {
                val call = Call(exchange, method, rawPath, match.second, raw, state)
                try {
                    synchronized(state.lock) { match.first.handler(call).also { userId = call.userIdSeen } }
                } catch (refusal: Refusal) {
                    userId = call.userIdSeen
                    Reply.error(refusal.status, refusal.message ?: "Refused.", refusal.code)
                }
            }
        } catch (failure: Exception) {
            failure.printStackTrace()
            reply = Reply.error(500, "The stand-in failed: ${failure.javaClass.simpleName}: ${failure.message}", "internal")
        }
        synchronized(state.lock) { state.log(method, rawPath, reply.status, userId) }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { if (reply.body.isNotEmpty()) it.write(reply.body) }
    }
}

/** A refusal a handler throws; it is sent as `{"error": message, "code": code}`. */
class Refusal(val status: Int, message: String, val code: String) : Exception(message)

/** One reply: a JSON object for the API, or raw bytes for media and downloads. */
class Reply(
    val status: Int,
    val body: ByteArray,
    val contentType: String,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(body: JSONObject = JSONObject(), status: Int = 200) =
            Reply(status, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

        fun error(status: Int, message: String, code: String) =
            json(JSONObject().put("error", message).put("code", code), status)

        fun bytes(body: ByteArray, contentType: String, status: Int = 200, headers: Map<String, String> = emptyMap()) =
            Reply(status, body, contentType, headers)
    }
}

/** What a handler sees of one request. */
class Call(
    val exchange: HttpExchange,
    val method: String,
    val path: String,
    /** The route pattern's groups, already URL-decoded: `param(1)` is the first. */
    private val groups: List<String>,
    /** The request body as sent (chunk uploads read this). */
    val raw: ByteArray,
    private val state: StandInState,
) {
    internal var userIdSeen: String? = null

    fun param(index: Int): String = groups[index - 1]

    val query: Map<String, String> by lazy {
        (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate { part ->
            val name = part.substringBefore('=')
            val value = part.substringAfter('=', "")
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The JSON object body; an absent body reads as `{}`. Anything else is a 400. */
    val body: JSONObject by lazy {
        val text = raw.toString(Charsets.UTF_8)
        if (text.isBlank()) JSONObject()
        else try {
            JSONObject(text)
        } catch (_: JSONException) {
            throw Refusal(400, "The request body must be a JSON object.", "bad_json")
        }
    }

    /** The body field [name] as a string, or a 400 when it is missing, not a string or (unless [blankOk]) blank. */
    fun text(name: String, blankOk: Boolean = false): String =
        (body.opt(name) as? String)?.takeIf { blankOk || it.isNotBlank() }
            ?: throw Refusal(400, "The request is missing \"$name\".", "bad_request")

    /** The Bearer token, or null when there is none. */
    val token: String? get() =
        header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }

    /** The live session of this request's token, or a 401 (the app reads it as "session ended"). */
    fun session(): Session {
        val session = token?.let { state.sessions[it] }
            ?: throw Refusal(401, "You're signed out. Sign in again to continue.", "unauthorized")
        userIdSeen = session.userId
        // An account told to choose a new password can only sign out until it has.
        if (session.userId in state.account.resetRequired && path != "/api/logout") {
            throw Refusal(403, "Choose a new password on the Momentum ID website before you carry on.", "password_reset_required")
        }
        return session
    }

    /** The signed-in user of this request, or a 401. */
    fun user(): User = state.users.getValue(session().userId)
}

/** One row of the route table. */
class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)

/** The route table: method + full-path regex → handler. Paths are matched without the query. */
class Routes {
    private val table = mutableListOf<Route>()

    fun add(method: String, pattern: String, handler: (Call) -> Reply) {
        table += Route(method, Regex(pattern), handler)
    }

    fun get(pattern: String, handler: (Call) -> Reply) = add("GET", pattern, handler)
    fun post(pattern: String, handler: (Call) -> Reply) = add("POST", pattern, handler)
    fun put(pattern: String, handler: (Call) -> Reply) = add("PUT", pattern, handler)
    fun patch(pattern: String, handler: (Call) -> Reply) = add("PATCH", pattern, handler)
    fun delete(pattern: String, handler: (Call) -> Reply) = add("DELETE", pattern, handler)

    fun find(method: String, rawPath: String): Pair<Route, List<String>>? {
        for (route in table) {
            if (route.method != method) continue
            val hit = route.pattern.matchEntire(rawPath) ?: continue
            return route to hit.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
        }
        return null
    }

    fun pathKnown(rawPath: String): Boolean = table.any { it.pattern.matches(rawPath) }
}
