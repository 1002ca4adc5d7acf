/*
 * Keeps each user's chosen interest ids and whether their welcome step is finished in a private
 * SharedPreferences file, with every key prefixed by the user id.
 */
package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences

object InterestPrefs {
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("momentum.interests", Context.MODE_PRIVATE)
    /**
     * A null user id turns into the literal prefix "null", so all callers without an id share one
     * set of entries.
     */
    fun get(ctx: Context, userId: String?): Set<String> =
        p(ctx).getStringSet("$userId:interests", emptySet()) ?: emptySet()
    fun set(ctx: Context, userId: String?, ids: Set<String>) =
        p(ctx).edit().putStringSet("$userId:interests", ids).apply()
    fun welcomeDone(ctx: Context, userId: String?): Boolean =
        p(ctx).getBoolean("$userId:welcome", false)
    fun finishWelcome(ctx: Context, userId: String?) =
        p(ctx).edit().putBoolean("$userId:welcome", true).apply()
}
