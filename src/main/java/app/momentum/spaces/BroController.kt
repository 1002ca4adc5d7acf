/*
 * Keeps a per-account tabbed browser's state as Compose-observable properties, and drives whatever
 * WebView is attached through `web`. Typed text goes through go, resolve and open, and only https
 * pages are actually loaded. Tabs, the active id, bookmarks and the engine are written as JSON to
 * SharedPreferences by persist after each change to them. A WebView's back/forward state is kept
 * only in memory: saveState stores a Bundle under the outgoing tab before a switch, and
 * restoreInto reapplies it.
 */
package app.momentum.spaces

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.momentum.design.IslandItem
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class BroController(private val context: Context, private val accountId: String) {
    /**
     * The account id is part of the file name, so each account has its own tabs, bookmarks and
     * engine; the device-wide "spaces-next-bro" file only records the last account.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("spaces-next-bro:$accountId", Context.MODE_PRIVATE)

    init {
        // One Momentum ID = one Bro profile. Signing in with another account clears
        // every browser store on this phone.
        val device = context.getSharedPreferences("spaces-next-bro", Context.MODE_PRIVATE)
        val previous = device.getString("account", null)
        // A null previous account (first use) clears nothing; only a different, known account
        // wipes the shared cookie, storage and cache stores.
        if (previous != null && previous != accountId) {
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
            // The throwaway WebView exists only to clear the shared HTTP cache; runCatching keeps
            // a failed WebView creation from aborting construction.
            runCatching { WebView(context).also { it.clearCache(true) }.destroy() }
        }
        device.edit().putString("account", accountId).apply()
    }

    var tabs by mutableStateOf(readTabs())
        private set
    /**
     * activeId must be declared after tabs because it reads them; a saved id that no longer
     * matches a tab falls back to the first tab, which exists because readTabs never returns an
     * empty list.
     */
    var activeId by mutableStateOf(prefs.getString("active", null)?.takeIf { id -> tabs.any { it.id == id } } ?: tabs.first().id)
        private set
    var bookmarks by mutableStateOf(readLinks("bookmarks"))
        private set
    var engine by mutableStateOf(prefs.getString("engine", "DuckDuckGo") ?: "DuckDuckGo")
        private set
    var address by mutableStateOf("")
        internal set
    var progress by mutableFloatStateOf(1f)
        internal set
    var canBack by mutableStateOf(false)
        internal set
    var canForward by mutableStateOf(false)
        internal set
    /**
     * An empty string means no sheet is shown; island sets "bookmarks", "tabs" or "more".
     */
    var sheet by mutableStateOf("")
        internal set
    var insecure by mutableStateOf<String?>(null)
        internal set
    var status by mutableStateOf<String?>(null)
        internal set
    internal var web: WebView? = null
    /**
     * Keyed by tab id; not persisted, so back/forward history is lost when a new controller is
     * built.
     */
    private val states = mutableMapOf<String, Bundle>()
    val shortcuts = listOf(
        BroLink("YouTube", "https://m.youtube.com"),
        BroLink("Wikipedia", "https://www.wikipedia.org"),
        BroLink("Momentum ID", BuildConfig.ID_ACCOUNT_URL.substringBefore('?')),
    )

    val tab: BroTab get() = tabs.find { it.id == activeId } ?: tabs.first()
    val islandItems get() = listOf(
        IslandItem("back", "Back", "back"),
        IslandItem("forward", "Forward", "chevron-right"),
        IslandItem("home", "Home", "home"),
        IslandItem("bookmarks", "Bookmarks", "save"),
        IslandItem("tabs", "Tabs, ${tabs.size} open", "present-tab-canvas"),
        IslandItem("more", "More", "more"),
    )

    /**
     * Bad JSON or an entry without "id" discards the whole list, leaving one fresh tab.
     */
    private fun readTabs() = runCatching {
        val array = JSONArray(prefs.getString("tabs", "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }
            .map { BroTab(it.getString("id"), it.optString("url"), it.optString("title", "New tab")) }
    }.getOrDefault(emptyList()).ifEmpty { listOf(BroTab()) }

    private fun readLinks(key: String) = runCatching {
        val array = JSONArray(prefs.getString(key, "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }.map { BroLink(it.optString("title"), it.getString("url")) }
    }.getOrDefault(emptyList())

    private fun persist() {
        prefs.edit()
            .putString("tabs", JSONArray(tabs.map { JSONObject().put("id", it.id).put("url", it.url).put("title", it.title) }).toString())
            .putString("active", activeId)
            .putString("bookmarks", JSONArray(bookmarks.map { JSONObject().put("title", it.title).put("url", it.url) }).toString())
            .putString("engine", engine)
            .apply()
    }

    // Input with a scheme passes through, host-like input gets https, anything else becomes a search.
    fun resolve(text: String): String {
        val input = text.trim()
        return when {
            // Anything shaped like "word:" counts as a scheme, so "localhost:8080" passes through
            // unchanged and is then refused by open as not https.
            Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(input) -> input
            '.' in input && ' ' !in input -> "https://$input"
            else -> {
                val base = when (engine) {
                    "Google" -> "https://www.google.com/search?q="
                    "Bing" -> "https://www.bing.com/search?q="
                    else -> "https://duckduckgo.com/?q="
                }
                base + URLEncoder.encode(input, "UTF-8")
            }
        }
    }

    fun go(text: String) {
        if (text.isNotBlank()) open(resolve(text))
    }

    fun open(url: String) {
        when (Uri.parse(url).scheme?.lowercase()) {
            "https" -> {
                update(tab.copy(url = url))
                address = url
                web?.loadUrl(url)
            }
            "http" -> insecure = url
            else -> status = "Bro opens secure web pages only."
        }
    }

    internal fun update(t: BroTab) {
        // An id with no match leaves the list unchanged but still persists.
        tabs = tabs.map { if (it.id == t.id) t else it }
        persist()
    }

    fun home() {
        update(tab.copy(url = "", title = "New tab"))
        address = ""
        web?.stopLoading()
        // The WebView keeps its history, so the flags are reset here by hand to hide it.
        canBack = false
        canForward = false
    }

    fun back() {
        // Falls back to home both when no WebView is attached and when there is no history.
        web?.takeIf { it.canGoBack() }?.goBack() ?: home()
    }

    fun forward() {
        web?.takeIf { it.canGoForward() }?.goForward()
    }

    fun reload() {
        web?.reload()
    }

    fun newTab() {
        // Must run before activeId changes so the Bundle is stored under the tab being left.
        saveState()
        tabs = tabs + BroTab()
        activeId = tabs.last().id
        address = ""
        sheet = ""
        persist()
    }

    fun select(id: String) {
        // Reselecting the active tab only closes the sheet and skips the state save.
        if (id == activeId) {
            sheet = ""
            return
        }
        saveState()
        activeId = id
        address = tab.url
        sheet = ""
        persist()
    }

    fun close(id: String) {
        states.remove(id)
        // Closing the only tab leaves a fresh one, so tabs is never empty.
        val remaining = tabs.filterNot { it.id == id }.ifEmpty { listOf(BroTab()) }
        if (id == activeId) {
            tabs = remaining
            // Closing the active tab activates the last remaining tab, not a neighbour.
            activeId = tabs.last().id
            address = tabs.last().url
        } else {
            tabs = remaining
        }
        persist()
    }

    val isBookmarked get() = tab.url.isNotBlank() && bookmarks.any { it.url == tab.url }

    fun toggleBookmark() {
        if (tab.url.isBlank()) return
        // New bookmarks are prepended; a blank title falls back to the URL.
        bookmarks = if (isBookmarked) bookmarks.filterNot { it.url == tab.url } else listOf(BroLink(tab.title.ifBlank { tab.url }, tab.url)) + bookmarks
        persist()
        // isBookmarked is read after the toggle, so the message reflects the new state.
        status = if (isBookmarked) "Bookmarked." else "Bookmark removed."
    }

    fun removeBookmark(link: BroLink) {
        // List minus an element removes only its first equal occurrence.
        bookmarks = bookmarks - link
        persist()
    }

    fun chooseEngine(e: String) {
        engine = e
        persist()
    }

    fun clearData() {
        web?.clearCache(true)
        web?.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        // Dropping the saved Bundles keeps restoreInto from bringing cleared history back.
        states.clear()
        status = "Browsing data on this phone cleared."
        sheet = ""
    }

    fun openOutside(url: String) {
        runCatching {
            // NEW_TASK is needed because the context may not be an Activity; a failure such as no
            // handler for the URL ends in the status message.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { status = "Set a default browser in your phone's settings to open this link." }
    }

    fun island(id: String) {
        when (id) {
            "back" -> back()
            "forward" -> forward()
            "home" -> home()
            "bookmarks" -> sheet = "bookmarks"
            "tabs" -> sheet = "tabs"
            else -> sheet = "more"
        }
    }

    internal fun saveState() {
        // Does nothing while no WebView is attached.
        val currentWeb = web ?: return
        val state = Bundle()
        currentWeb.saveState(state)
        states[activeId] = state
    }

    /**
     * True only when a Bundle exists for the active tab and restoreState returns a non-null
     * history list.
     */
    internal fun restoreInto(w: WebView) = states[activeId]?.let { w.restoreState(it) } != null
}
