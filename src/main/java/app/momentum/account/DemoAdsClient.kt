package app.momentum.account

import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Demo ads — `/api/demo/ads`: business profiles, boost campaigns paid from the demo balance, and
 * the sponsored cards served into the feeds.
 */
class DemoAdsClient(private val ads: CoreClient, private val token: () -> String?) {
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /** A profile's business card, or null when it has none. */
    suspend fun business(profileId: String): Business? = try {
        ads.get("/api/demo/ads/businesses/${checked(profileId)}", session()).optJSONObject("business")?.let(::business)
    } catch (e: CoreError) {
        if (e.status == 404) null else throw e
    }

    suspend fun categories(): List<String> =
        strings(ads.get("/api/demo/ads/categories", session()).optJSONArray("items"))

    suspend fun myBusiness(): Business? =
        ads.get("/api/demo/ads/business", session()).optJSONObject("business")?.let(::business)

    suspend fun saveBusiness(category: String, about: String, city: String, hours: String, website: String, email: String): Business =
        business(
            ads.post(
                "/api/demo/ads/business",
                JSONObject().put("category", category).put("about", about).put("city", city)
                    .put("hours", hours).put("website", website).put("email", email),
                session(),
            ).getJSONObject("business"),
        )

    suspend fun businessOff() {
        ads.post("/api/demo/ads/business/off", JSONObject(), session())
    }

    suspend fun campaigns(): List<Campaign> =
        objects(ads.get("/api/demo/ads/campaigns", session()).optJSONArray("items")).map(::campaign)

    /** Starts a campaign over one or two posts; the [pin] confirms the payment from the demo balance. */
    suspend fun create(
        requestId: String,
        name: String,
        objective: String,
        postIds: List<String>,
        interests: List<String>,
        dailyBudgetPaise: Long,
        days: Int,
        pin: String,
    ): Campaign = campaign(
        ads.post(
            "/api/demo/ads/campaigns",
            JSONObject().put("requestId", requestId).put("name", name).put("objective", objective)
                .put("postIds", JSONArray(postIds)).put("interests", JSONArray(interests))
                .put("dailyBudgetPaise", dailyBudgetPaise).put("days", days).put("pin", pin),
            session(),
        ).getJSONObject("campaign"),
    )

    /** pause, resume or end. */
    suspend fun act(campaignId: String, action: String): Campaign {
        require(action in setOf("pause", "resume", "end"))
        return campaign(ads.post("/api/demo/ads/campaigns/${checked(campaignId)}/$action", JSONObject(), session()).getJSONObject("campaign"))
    }

    /** The sponsored card for a feed kind, or null when no campaign fits. */
    suspend fun serve(kind: String, tags: List<String>): ServedAd? {
        val q = "kind=${URLEncoder.encode(kind, "UTF-8")}&tags=${URLEncoder.encode(tags.joinToString(","), "UTF-8")}"
        val j = ads.get("/api/demo/ads/serve?$q", session()).optJSONObject("ad") ?: return null
        return ServedAd(j.getString("campaignId"), j.optString("variantId"), j.getString("postId"))
    }

    /** impression, click or engage. */
    suspend fun event(ad: ServedAd, type: String) {
        ads.post(
            "/api/demo/ads/events",
            JSONObject().put("campaignId", ad.campaignId).put("variantId", ad.variantId).put("type", type),
            session(),
        )
    }

    private fun checked(id: String): String {
        require(id.matches(Regex("[0-9a-f-]{36}"))) { "Unexpected id." }
        return id
    }

    private fun objects(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }
    private fun strings(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    private fun business(j: JSONObject) = Business(
        profileId = j.getString("profileId"),
        name = j.optString("name"),
        category = j.optString("category"),
        about = j.optString("about"),
        city = j.optString("city"),
        hours = j.optString("hours"),
        website = j.optString("website"),
        email = j.optString("email"),
    )

    private fun campaign(j: JSONObject) = Campaign(
        id = j.getString("id"),
        name = j.optString("name"),
        objective = j.optString("objective"),
        kind = j.optString("kind"),
        interests = strings(j.optJSONArray("interests")),
        dailyBudgetPaise = j.optLong("dailyBudgetPaise"),
        days = j.optInt("days"),
        budgetPaise = j.optLong("budgetPaise"),
        gstPaise = j.optLong("gstPaise"),
        totalPaise = j.optLong("totalPaise"),
        invoice = j.optString("invoice"),
        createdAt = j.optString("createdAt"),
        endsAt = j.optLong("endsAt"),
        status = j.optString("status"),
        spentPaise = j.optLong("spentPaise"),
        impressions = j.optInt("impressions"),
        clicks = j.optInt("clicks"),
        ctr = j.optDouble("ctr", 0.0),
        cpmPaise = j.optLong("cpmPaise"),
        cpcPaise = j.optLong("cpcPaise"),
        variants = objects(j.optJSONArray("variants")).map {
            AdVariant(
                it.optString("id"), it.optString("postId"), it.optString("caption"),
                it.optInt("impressions"), it.optInt("clicks"), it.optInt("engagements"),
                it.optInt("simImpressions"), it.optInt("simClicks"),
            )
        },
        verdict = j.optString("verdict").ifBlank { null },
        winner = j.optString("winner").ifBlank { null },
        refundPaise = j.optLong("refundPaise"),
    )

    companion object {
        fun newRequestId(): String = UUID.randomUUID().toString()
        fun rupees(paise: Long): String = app.momentum.account.rupees(paise)
    }
}
