package app.momentum.account

/**
 * Client for `GET /api/v2/id-card`: sends the bearer token, parses the card
 * and returns it together with the raw response body.
 */
class IdCardClient(
    private val core: CoreClient,
    private val token: () -> String
) {
    suspend fun load(): Pair<IdCard, String> {
        val body = core.get("/api/v2/id-card", token())
        return IdCard.from(body) to body.toString()
    }
}
