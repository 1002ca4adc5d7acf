/*
 * Wraps the receipts endpoints of CoreClient: reads a peer's delivered and read marks, reports new
 * marks, and gets or sets the read-receipts setting. Each call takes the token through session(),
 * so a signed-out user gets a 401 CoreError before any request.
 */
package app.momentum.account

import org.json.JSONObject

/**
 * Message delivery/read receipts — `/api/demo/receipts`.
 */
class DemoReceiptsClient(
    private val pay: CoreClient,
    private val token: () -> String?,
) {
    private val ROUTE = Regex("[A-Za-z0-9-]{1,64}")
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")

    suspend fun state(peer: String): ReceiptState {
        require(peer.matches(ROUTE))
        val r = pay.get("/api/demo/receipts?peer=$peer", session())
        // Missing fields read as 0, and readReceipts defaults to true when absent.
        return ReceiptState(r.optLong("delivered"), r.optLong("read"), r.optBoolean("readReceipts", true))
    }

    suspend fun report(peer: String, delivered: Long, read: Long?) {
        // Delivered must be positive, while read is sent only when non-null and positive.
        require(peer.matches(ROUTE) && delivered > 0)
        pay.post("/api/demo/receipts/report", JSONObject().put("peer", peer).put("delivered", delivered)
            .apply { if (read != null && read > 0) put("read", read) }, session())
    }

    /** Whether other people can see our read receipts. */
    suspend fun readReceipts(): Boolean =
        pay.get("/api/demo/receipts/settings", session()).optBoolean("readReceipts", true)

    /**
     * Returns the value in the response, or the requested value if the response omits it.
     */
    suspend fun setReadReceipts(on: Boolean): Boolean =
        pay.post("/api/demo/receipts/settings", JSONObject().put("readReceipts", on), session())
            .optBoolean("readReceipts", on)
}
