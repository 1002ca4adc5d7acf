package app.momentum.account

import java.security.MessageDigest
import org.json.JSONObject

object Updates {

    /** Upper bound on the size of an offered APK. */
    private const val MAX_BYTES = 300L * 1024 * 1024

    /**
     * Lowercase UUID form only; uppercase ids are declined.
     */
    private val UUID = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

    /**
     * Decide what the screen shows given what this build is and what the server offers.
     *
     * It never throws on a bad payload, it just declines it: every rejected offer lands on
     * [UpdateDecision.UpToDate].
     */
    fun decide(
        source: InstallSource,
        edition: String,
        installedCode: Long,
        deviceId: String,
        body: JSONObject?,
    ): UpdateDecision {
        // Checked before the payload, so a store install gets [UpdateDecision.FromStore] even with
        // a null body.
        if (!source.selfUpdates) return UpdateDecision.FromStore(source)
        val json = body ?: return UpdateDecision.UpToDate
        // A store channel means there is no self-update for this build.
        if (json.optString("channel") == "store") return UpdateDecision.UpToDate
        val u = json.optJSONObject("update") ?: return UpdateDecision.UpToDate
        // Missing or mistyped required fields make the getters throw; any exception here declines
        // the offer instead of escaping.
        val offer = runCatching {
            UpdateOffer(
                releaseId = u.getString("releaseId"),
                edition = u.getString("edition"),
                versionCode = u.getLong("versionCode"),
                versionName = u.getString("versionName"),
                bytes = u.getLong("bytes"),
                sha256 = u.getString("sha256"),
                notes = u.optString("notes"),
                download = u.getString("download"),
                required = u.optBoolean("required", false),
            )
        }.getOrNull() ?: return UpdateDecision.UpToDate

        // The edition must be ours.
        if (offer.edition != edition) return UpdateDecision.UpToDate
        // An equal version code is declined; the offer must be strictly newer.
        if (offer.versionCode <= installedCode) return UpdateDecision.UpToDate
        if (!UUID.matches(offer.releaseId)) return UpdateDecision.UpToDate
        // Only exactly 64 lowercase hex digits pass, the form [sha256Hex] produces; uppercase
        // digests are declined here even though [checkApk] compares ignoring case.
        if (!Regex("[a-f0-9]{64}").matches(offer.sha256)) return UpdateDecision.UpToDate
        // MAX_BYTES is 314,572,800 bytes; zero and negative sizes are declined too.
        if (offer.bytes !in 1..MAX_BYTES) return UpdateDecision.UpToDate
        // Only the one expected download path for this release and device is accepted.
        if (offer.download != "/api/v2/app/releases/${offer.releaseId}/apk?deviceId=$deviceId") {
            return UpdateDecision.UpToDate
        }
        return UpdateDecision.Available(offer)
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Verify a downloaded APK against what the server promised, before anything installs.
     *
     * [archivePackage]/[archiveVersionCode] describe the downloaded archive; when either is
     * missing the file is refused.
     *
     * [archiveSigners] must be non-empty and equal [installedSigners].
     *
     * Returns a user-facing reason, or null to proceed.
     */
    fun checkApk(
        offer: UpdateOffer,
        downloadedSha256: String,
        downloadedBytes: Long,
        archivePackage: String?,
        archiveVersionCode: Long?,
        archiveSigners: Set<String>?,
        ownPackage: String,
        installedVersionCode: Long,
        installedSigners: Set<String>,
    ): String? {
        if (downloadedBytes != offer.bytes) {
            return "The download didn't match. Nothing was installed."
        }
        if (!downloadedSha256.equals(offer.sha256, ignoreCase = true)) {
            return "The download didn't match. Nothing was installed."
        }
        if (archivePackage == null || archiveVersionCode == null) {
            return "This file isn't an Android app. Nothing was installed."
        }
        if (archivePackage != ownPackage) {
            return "This update is for a different app. Nothing was installed."
        }
        // The file must be the version the server offered, not merely one that is newer than us.
        if (archiveVersionCode != offer.versionCode || archiveVersionCode <= installedVersionCode) {
            return "This update isn't newer than the app you have. Nothing was installed."
        }
        // Two empty sets would compare equal below, so empty signer sets are refused here first.
        if (archiveSigners.isNullOrEmpty() || installedSigners.isEmpty()) {
            return "This update isn't signed by Momentum. Nothing was installed."
        }
        // Set equality: an added or missing signer refuses the file, not just a disjoint set.
        if (archiveSigners != installedSigners) {
            return "This update isn't signed by Momentum. Nothing was installed."
        }
        return null
    }
}
