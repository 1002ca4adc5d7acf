package app.momentum.spaces

import app.momentum.account.DemoAdsClient
import app.momentum.account.Post

/**
 * copy() keeps the same requestId; only constructing a draft calls newRequestId.
 */
data class AdDraft(
    val name: String = "", val objective: String = "engagement",
    val kind: String = "pulse", val a: Post? = null, val b: Post? = null,
    val interests: String = "", val dailyRupees: Int = 250, val days: Int = 3,
    // A fresh request id is generated for each new draft.
    val requestId: String = DemoAdsClient.newRequestId(),
)
