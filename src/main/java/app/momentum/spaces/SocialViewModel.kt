package app.momentum.spaces

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Mentions
import app.momentum.account.ShareLink
import app.momentum.account.SocialClient
import app.momentum.account.Sounds
import app.momentum.spaces.camera.PhotoRender
import kotlinx.coroutines.launch

class SocialViewModel(application: Application) : AndroidViewModel(application) {

    fun publish(d: Draft) {
        draft = d.copy(error = null)
        viewModelScope.launch {
            // cur carries the uploaded map forward, so if a later step fails the saved draft still
            // knows which images are done, and a retry skips them.
            var cur = d
            try {
            // 1. Upload each image once; images already uploaded are reused.
            val mediaUrls = mutableListOf<String>()
            d.media.forEachIndexed { i, uri ->
                val already = cur.uploaded[uri]
                if (already != null) { mediaUrls += already; return@forEachIndexed }
                cur = cur.copy(status =
                    if (d.media.size > 1) "Uploading ${i + 1} of ${d.media.size}…" else "Uploading…")
                draft = cur
                // A Flow with a sound gets it mixed in before anything else touches the file.
                var src = uri
                val chosen = d.sound
                if (chosen != null && d.kind == "flow") {
                    cur = cur.copy(status = "Adding the sound…")
                    draft = cur
                    val out = SoundMix.target(getApplication(), uri, chosen.postId)
                    SoundMix.mix(getApplication(), uri, chosen.file, out)
                    src = Uri.fromFile(out)
                    cur = cur.copy(status = "Uploading…")
                    draft = cur
                }
                val edit = d.edits[uri]
                // Any edit that isn't empty is rendered to JPEG. A story is rendered whenever an
                // edit entry exists, even an empty one. Otherwise prepare handles the file.
                val (bytes, mime) = if (edit != null && !edit.isEmpty || (d.kind == "story" && edit != null)) {
                    val f = PhotoRender.export(getApplication(), uri, edit, d.kind)
                    f.readBytes() to "image/jpeg"
                } else prepare(src, d.kind, d.looks[uri])
                val url = client.upload(bytes, mime, d.kind)
                mediaUrls += url
                cur = cur.copy(uploaded = cur.uploaded + (uri to url))
                draft = cur
            }
            cur = cur.copy(status = "Publishing…")
            draft = cur
            // A Pulse thread posts one tweet per segment: the first goes in as the post,
            // the rest become a reply chain.
            val segments = (listOf(d.text to null) + d.extra.mapIndexed { i, s -> s to d.extraMedia.getOrNull(i) })
                .map { (t, img) -> t.trim() to img }
                .filter { it.first.isNotEmpty() || it.second != null }
            val texts = segments.map { it.first }
            // A thread needs a pulse with at least two kept segments, posted as yourself. For
            // example, text plus two extras gives the first post a "1/3" suffix.
            val multi = d.kind == "pulse" && texts.size > 1 && d.asOrg == null
            val aboutRef = d.about?.let { "\n" + ShareLink.post(it.id) }.orEmpty()
            val body = when {
                multi -> texts.first() + aboutRef + "\n\n1/${texts.size}"
                d.about != null -> d.text.trim() + aboutRef
                else -> d.text.trim()
            }.trim()
            // A Flow's text carries the sound it uses.
            val text = d.sound?.takeIf { d.kind == "flow" }?.let { Sounds.withSound(body, it.postId) } ?: body
            val post = client.publish(
                d.kind, d.clientId, text, mediaUrls, d.visibility, d.quote?.id,
                audience = if (d.kind == "story") d.audience else null,
                asOrganisation = d.asOrg?.id)
            // Post the rest of a thread in order, each one replying to the last.
            if (multi) {
                var prev: String? = null
                segments.drop(1).forEachIndexed { i, seg ->
                    cur = cur.copy(status = "Posting ${i + 2} of ${texts.size}…")
                    draft = cur
                    // i counts from the second segment, so the first reply reads "2/3".
                    val n = "\n\n${i + 2}/${texts.size}"
                    // A segment with an image is posted as a standalone Pulse and the reply links to it.
                    val link = seg.second?.let { img ->
                        val url = cur.uploaded[img]
                            ?: prepare(img, "pulse").let { (b, m) -> client.upload(b, m, "pulse") }
                                .also { cur = cur.copy(uploaded = cur.uploaded + (img to it)); draft = cur }
                        val child = client.publish(
                            "pulse", SocialClient.newClientId(), (seg.first + n).trim(),
                            mediaUrls = listOf(url), visibility = d.visibility)
                        "\n" + ShareLink.post(child.id)
                    }.orEmpty()
                    val cid = SocialClient.newClientId()
                    client.reply(post.id, cid, (seg.first + n + link).trim(), parent = prev)
                    // The new reply is found again by its clientId. If it isn't listed, prev
                    // becomes null and the next reply goes under the post itself.
                    prev = client.replies(post.id).firstOrNull { it.clientId == cid }?.id
                }
            }
            d.about?.let { threadsAbout.remove(it.id) }
            // Tag on the way out: the people you chose, then anyone the text names by @handle.
            val mentioned = Mentions.mentions((listOf(d.text) + d.extra).joinToString("\n"))
            var missedTags = 0
            if (d.kind != "story" && d.asOrg == null && (d.tags.isNotEmpty() || mentioned.isNotEmpty())) {
                cur = cur.copy(status = "Tagging people…")
                draft = cur
                // A tag that fails is counted so the notice can say so.
                val wanted = d.tags.map { it.id } +
                    mentioned.mapNotNull { runCatching { client.profileIdFor(it) }.getOrNull() }
                // Duplicates are removed before dropping yourself, and at most 20 people are
                // tagged.
                wanted.distinct()
                    .filter { it != myProfileId }
                    .take(20)
                    .forEach { id ->
                        if (!runCatching { client.tag(post.id, id) }.getOrDefault(false)) missedTags++
                    }
            }
            draft = null
            // Keep it locally so it shows this session; the refresh below brings the server's copy.
            // An organisation-authored post is not yours, so it stays off your profile.
            if (d.asOrg == null)
                // Only the 20 newest per kind are kept.
                ownRecent[d.kind] = (listOf(post) + (ownRecent[d.kind].orEmpty())).take(20)
            // Let the Feed screen find what you just made.
            lastPosted = post.id
            // Put the new post at the top of both timelines for its kind.
            listOf(key(d.kind, "following"), key(d.kind, "foryou")).forEach { k ->
                val t = timelines[k] ?: Timeline()
                // The post is moved rather than added again if the timeline already holds it.
                timelines[k] = t.copy(posts = listOf(post) + t.posts.filterNot { it.id == post.id })
            }
            refreshOwnProfile()
            // A personal story lands on your set at once.
            // An organisation's is not yours, so it never reaches your set.
            if (d.kind == "story" && d.asOrg == null) {
                stories = listOf(post) + stories.filterNot { it.id == post.id }
                markStorySeen(post)
            }
            // Posted as the organisation you're looking at, reload it to show the post.
            if (d.asOrg != null && openOrg == d.asOrg.id) loadOrganization()
            notice = when (d.kind) {
                "story" ->
                    if (post.closeFriends) "Added to your story for close friends · visible for 24 hours."
                    else "Added to your story · visible for 24 hours."
                "pulse" -> "Posted to Pulse."
                "flow"  -> "Posted to Flow."
                else    -> "Posted to Feed."
            }
            if (missedTags > 0) notice = (notice ?: "") + if (missedTags == 1)
                " 1 person couldn't be tagged (they can't see this post)."
            else " $missedTags people couldn't be tagged (they can't see this post)."
            // This replaces the whole notice. Tagging never runs for an organisation, so no
            // missed-tag text is lost.
            if (d.asOrg != null) notice = "Posted as ${d.asOrg.name}."
            } catch (e: Exception) {
                // This restores cur rather than d, so URLs uploaded before the failure survive a
                // retry. An IllegalArgumentException's message is shown as is, and anything else
                // goes through handle.
                draft = cur.copy(status = null, error = if (e is IllegalArgumentException) e.message else handle(e))
            }
        }
    }

}
