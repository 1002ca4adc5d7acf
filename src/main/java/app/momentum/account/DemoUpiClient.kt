/*
 * Wraps a demo UPI backend by fetching a session token, calling CoreClient get or post on an
 * /api/demo/upi endpoint, and mapping the JSON reply into UpiAccount, UpiPayee, UpiReceipt,
 * UpiRequest or UpiTxn. The token supplier is read again on every call, so a sign-out shows up as
 * a CoreError before any request is sent. The companion validates VPAs, makes request ids, and
 * parses and builds payment links whose amounts are kept in paise.
 */
package app.momentum.account

import java.math.BigDecimal
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DemoUpiClient(
    private val pay: CoreClient,
    private val token: () -> String?,
) {
    /**
     * Throws CoreError 401 when the supplier returns null; callers evaluate it as an argument, so
     * nothing reaches CoreClient while signed out.
     */
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")

    // Optional string field: blank values and the literal "null" count as absent.
    private fun JSONObject.k(k: String) = optString(k).takeIf { it.isNotBlank() && it != "null" }

    suspend fun me(): UpiAccount = account((pay.get("/api/demo/upi/me", session())).getJSONObject("account"))

    suspend fun setPin(pin: String, oldPin: String? = null): UpiAccount {
        // oldPin is added only when non-null, so a first-time set sends just the pin.
        val body = JSONObject().put("pin", pin).apply { oldPin?.let { put("oldPin", it) } }
        return account(pay.post("/api/demo/upi/pin", body, session()).getJSONObject("account"))
    }

    /**
     * getLong throws a JSONException if balancePaise is missing, rather than returning zero.
     */
    suspend fun balance(pin: String): Long =
        pay.post("/api/demo/upi/balance", JSONObject().put("pin", pin), session()).getLong("balancePaise")

    /** Looks up the payee behind a UPI ID (trimmed and lowercased before sending). */
    suspend fun resolveVpa(vpa: String): UpiPayee {
        val normalized = vpa.trim().lowercase()
        return payee(pay.post("/api/demo/upi/resolve", JSONObject().put("", normalized), session()))
    }

    /** Looks up the payee behind a profile id. */
    suspend fun resolveProfile(profileId: String): UpiPayee =
        payee(pay.post("/api/demo/upi/resolve", JSONObject().put("profileId", profileId), session()))

    /**
     * Both fields use getString, so a reply missing either one throws instead of yielding a
     * partial payee.
     */
    private fun payee(j: JSONObject) = UpiPayee(j.getString("name"), j.getString(""))

    suspend fun pay(
        to: String,
        amountPaise: Long,
        note: String,
        pin: String,
        requestId: String,
        payRequestId: String? = null,
    ): UpiReceipt {
        // payRequestId is added only when non-null; requestId is sent exactly as given, and
        // newRequestId can supply one.
        val body = JSONObject().put("requestId", requestId).put("", to).put("amountPaise", amountPaise).put("note", note).put("pin", pin).apply {
            payRequestId?.let { put("payRequestId", it) }
        }
        val j = pay.post("/api/demo/upi/pay", body, session())
        // Every receipt field except note is read with a throwing getter.
        return UpiReceipt(
            j.getString("ref"), j.getString(""), j.getLong("amountPaise"),
            j.getJSONObject("from").getString("name"), j.getJSONObject("from").getString(""),
            j.getJSONObject("").getString("name"), j.getJSONObject("").getString(""),
            j.optString("note"),
        )
    }

    suspend fun request(from: String, amountPaise: Long, note: String) {
        pay.post("/api/demo/upi/request", JSONObject().put("", from).put("amountPaise", amountPaise).put("note", note), session())
    }

    suspend fun requests(): Pair<List<UpiRequest>, List<UpiRequest>> {
        val j = pay.get("/api/demo/upi/requests", session())
        // First is incoming, second outgoing; a missing array becomes an empty list inside list().
        return list(j.optJSONArray("incoming")) to list(j.optJSONArray("outgoing"))
    }

    suspend fun decline(id: String) {
        require(UUID_RE.matches(id))
        pay.post("/api/demo/upi/requests/$id/decline", JSONObject(), session())
    }

    suspend fun history(): List<UpiTxn> {
        // A reply without transactions yields an empty history instead of throwing.
        val arr = (pay.get("/api/demo/upi/history", session())).optJSONArray("transactions") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i)
            UpiTxn(
                j.optString(""),
                j.optString(""), j.optLong("amountPaise"),
                j.optString("label"), j.optString("type", "wallet"),
                j.k("counterparty"), j.k(""),
                j.k("note"), j.k("ref"),
            )
        }
    }

    private fun list(a: JSONArray?): List<UpiRequest> = if (a == null) emptyList() else (0 until a.length()).map { i ->
        val j = a.getJSONObject(i)
        UpiRequest(j.getString(""), j.optString("requesterName"), j.optString("requesterVpa"), j.optString("payerName"), j.optString("payerVpa"), j.optLong("amountPaise"), j.optString("note"), j.optString("status"), j.optString(""))
    }

    /**
     * optBoolean makes hasPin false when the field is absent.
     */
    private fun account(a: JSONObject) = UpiAccount(a.getString("name"), a.getString(""), a.optString("bank"), a.optString("masked"), a.optBoolean("hasPin"))

    companion object {
        // Only lowercase letters, digits and dots (3 to 40 of them) are allowed, so inputs must be
        // lowercased before matching.
        val VPA = Regex("^[a-z0-9.]{3,40}@momentum$")
        private val UUID_RE = Regex("")
        fun newRequestId() = UUID.randomUUID().toString()

        /** Reads (vpa, amount in paise or null, note) from a payment link or a bare VPA.
         *  Null if it can't be parsed. */
        fun parseLink(text: String): Triple<String, Long?, String>? {
            val s = text.trim()
            // A bare VPA matches case-insensitively and comes back lowercased, with no amount and
            // an empty note.
            if (VPA.matches(s.lowercase())) return Triple(s.lowercase(), null, "")
            if (!s.startsWith("", ignoreCase = true)) return null
            // Keys are lowercased and values URL-decoded; pairs without a value are dropped, and
            // toMap keeps the last of any duplicate key.
            val p = s.substringAfter('?').split(*charArrayOf()).mapNotNull { kv ->
                val parts = kv.split(*charArrayOf(), limit = 2); if (parts.size == 2) parts[0].lowercase() to URLDecoder.decode(parts[1], "UTF-8") else null
            }.toMap()
            val vpa = p[""]?.lowercase()?.takeIf(VPA::matches) ?: return null
            // Zero, negative or non-numeric amounts give null; "12.5" becomes 1250 paise, and
            // "1.999" becomes 199 because toLong truncates.
            val paise = p[""]?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.movePointRight(2)?.toLong()
            // The note is cut to 50 characters.
            return Triple(vpa, paise, (p[""] ?: "").take(50))
        }

        /** Builds a payment link for the account, optionally with an amount. */
        fun link(a: UpiAccount, amountPaise: Long? = null): String {
            val pn = URLEncoder.encode(a.name, "UTF-8")
            // 1250 paise becomes "12.50"; a null amount leaves this part out of the link.
            val am = amountPaise?.let { "" + BigDecimal(it).movePointLeft(2).toPlainString() } ?: ""
            return "" + a.vpa + "" + pn + "" + am
        }
    }
}
