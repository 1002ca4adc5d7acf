package app.momentum.spaces

import android.net.Uri
import app.momentum.account.OrgRef
import app.momentum.account.Person
import app.momentum.account.PhotoEdits
import app.momentum.account.PhotoLook
import app.momentum.account.Post
import app.momentum.account.SocialClient

/**
 * A post being composed (feed, flow, pulse or story): what it says and shows, who sees it,
 * and how far publishing has got. [uploaded] maps each photo to its uploaded media id, so a
 * retry skips what is already done.
 */
data class Draft(
    val kind: String,
    /** The client id the post is published under, fixed for this composition. */
    val clientId: String = SocialClient.newClientId(),
    val text: String = "",
    val media: List<Uri> = emptyList(),
    /** A Pulse thread's further segments, and the image of each (by index). */
    val extra: List<String> = emptyList(),
    val extraMedia: List<Uri?> = emptyList(),
    val looks: Map<Uri, PhotoLook> = emptyMap(),
    val edits: Map<Uri, PhotoEdits> = emptyMap(),
    val uploaded: Map<Uri, String> = emptyMap(),
    /** "public" or "followers". */
    val visibility: String = "public",
    /** A story's audience: "everyone" or "close_friends". */
    val audience: String = "everyone",
    val quote: Post? = null,
    /** The post a Pulse thread is about; its share link goes into the text. */
    val about: Post? = null,
    /** The organisation this is posted as; null posts as yourself. */
    val asOrg: OrgRef? = null,
    val tags: List<Person> = emptyList(),
    /** A Flow's sound, and the volume of each clip under it. */
    val sound: ReelSound? = null,
    val clipVolumes: Map<Uri, Float> = emptyMap(),
    /** What publishing is doing now, e.g. "Uploading…"; null when idle. */
    val status: String? = null,
    /** Work on the draft itself (a collage being made); null when none. */
    val progress: String? = null,
    val error: String? = null,
)
