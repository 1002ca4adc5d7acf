/*
 * Keeps ordered pin lists per feed kind in one preferences file, keyed by the bound account id and
 * the kind. Reads pass the stored string to Pins.decode. Writes encode through Pins and bump
 * version, so composables that called get recompose. bind must run before any pin persists. Until
 * then prefs is null, so reads pass null to decode and writes store nothing.
 */
package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Pinned entries per feed kind, stored per account in SharedPreferences. [bind] once per signed-in
 * user; [version] bumps on every change so reading composables recompose.
 */
object FeedPins {
  /**
   * This is the application context's preferences, so holding it in a singleton does not keep an
   * Activity alive.
   */
  private var prefs: SharedPreferences? = null
  private var userId: String? = null
  var version by mutableStateOf(0)
    private set

  /** The bound account id, or null before [bind]. */
  val user: String? get() = userId

  /**
   * Prefixing with userId keeps each account's pins apart in the one shared file.
   */
  private fun key(kind: String) = "$userId:$kind"

  fun bind(ctx: Context, user: String) {
    // Rebinding the same user does nothing, so calling this on every composition is cheap.
    if (userId == user && prefs != null) return
    userId = user
    prefs = ctx.applicationContext.getSharedPreferences("momentum.pins", Context.MODE_PRIVATE)
    // This bump makes readers reload under the new account's keys.
    version++
  }

  fun get(kind: String): List<String> {
    version.hashCode() // subscribe to changes so readers recompose
    return Pins.decode(prefs?.getString(key(kind), null))
  }

  private fun put(kind: String, pins: List<String>) {
    // apply writes asynchronously, and the later get reads the in-memory map, so it sees the new
    // value at once.
    prefs?.edit()?.putString(key(kind), Pins.encode(pins))?.apply()
    version++
  }

  /** Pin [pin] at the given [kind]. Idempotent. Returns false when [Pins.add] leaves the list unchanged. */
  fun pin(kind: String, pin: String): Boolean {
    val current = get(kind)
    // A pin that is already present returns true with no write and no recomposition.
    if (Pins.contains(current, pin)) return true
    val next = Pins.add(current, pin)
    if (next == current) return false
    put(kind, next); return true
  }

  /**
   * Each of these writes and bumps version even when Pins leaves the list unchanged.
   */
  fun unpin(kind: String, pin: String) = put(kind, Pins.remove(get(kind), pin))

  fun move(kind: String, pin: String, by: Int) = put(kind, Pins.move(get(kind), pin, by))

  fun isPinned(kind: String, pin: String) = Pins.contains(get(kind), pin)
}
