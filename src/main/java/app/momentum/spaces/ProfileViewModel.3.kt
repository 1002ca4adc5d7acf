package app.momentum.spaces

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreError
import app.momentum.account.InboxClient
import app.momentum.account.Profile
import app.momentum.account.ProfileClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    /** Sends profile updates. */
    internal lateinit var client: ProfileClient

    /** Resolves a profile to an inbox contact, to open its chat. */
    private lateinit var inboxClient: InboxClient

    /** Open a chat with this account. */
    fun message(p: Profile, inbox: InboxViewModel): Job =
        viewModelScope.launch {
            try {
                setReturnTo(null)
                val contact = inboxClient.resolveProfile(p.id)
                inbox.openContact(contact)
            } catch (e: Exception) {
                notice("Couldn't open a chat: ${handle(e)}")
            }
        }

    /**
     * Apply edits to the account. [done] runs after a successful save, or at once
     * when nothing changed. Only changed fields are sent.
     */
    fun save(
        p: Profile,
        name: String,
        username: String,
        bio: String,
        website: String,
        showId: Boolean,
        isPrivate: Boolean,
        archive: Boolean,
        done: () -> Unit,
    ) {
        val n = name.trim()
        // A leading "@" is dropped before checking, so "@ann_1" is saved as "ann_1".
        val u = username.trim().removePrefix("@")
        val b = bio.trim()
        val w = website.trim()
        editError =
            when {
                n.length !in 2..60 -> "Your name needs 2 to 60 characters."
                u.isNotEmpty() && !USERNAME.matches(u) ->
                    "Usernames use 3 to 30 letters, numbers or _."
                b.length > 160 -> "Your bio can be up to 160 characters."
                w.isNotEmpty() &&
                    (!w.startsWith("https://") ||
                        w.length !in 12..200 ||
                        w.contains(' ')) -> "Websites start with https://"
                else -> null
            }
        // On invalid input [done] is not called and the message stays in editError.
        if (editError != null) {
            return
        }
        val body = JSONObject()
        if (n != p.displayName) {
            body.put("displayName", n)
        }
        // A blank username is never sent, so leaving the field empty keeps the current username.
        if (u.isNotEmpty() && u != p.username) {
            body.put("username", u)
        }
        if (b != p.bio) {
            body.put("bio", b)
        }
        val websiteChanged = (w.ifEmpty { null }) != p.website
        if (websiteChanged) {
            body.put("website", if (w.isEmpty()) JSONObject.NULL else w)
        }
        if (showId != p.appNumberVisible) {
            body.put("appNumberVisible", showId)
        }
        if (isPrivate != p.`private`) {
            body.put("private", isPrivate)
        }
        if (archive != p.archiveEnabled) {
            body.put("archiveEnabled", archive)
        }
        // With nothing changed there is no request and the saving flag is never set.
        if (body.length() == 0) {
            done()
            return
        }
        setSaving(true)
        viewModelScope.launch {
            try {
                // The profile the server returns is stored rather than the local edits.
                store(client.update(body))
                notice("Profile saved.")
                done()
            } catch (e: Exception) {
                // A 409 is the username-uniqueness conflict.
                editError =
                    if (e is CoreError && e.status == 409) {
                        "That username is taken. Try another."
                    } else {
                        handle(e)
                    }
            }
            // This runs after both success and failure, so saving always ends.
            setSaving(false)
        }
    }

    /**
     * Flip the private-account setting. The change shows at once and [p] is
     * restored if the update fails.
     */
    fun setPrivate(p: Profile, on: Boolean): Job =
        viewModelScope.launch {
            // Shown before the request so the toggle responds at once.
            store(p.copy(`private` = on))
            try {
                store(client.update(JSONObject().put("private", on)))
            } catch (e: Exception) {
                store(p)
                notice("Couldn't update: ${handle(e)}")
            }
        }

    /**
     * Flip hiding like counts. The change shows at once and [p] is restored if
     * the update fails.
     */
    fun setHideLikeCounts(p: Profile, on: Boolean): Job =
        viewModelScope.launch {
            store(p.copy(hideLikeCounts = on))
            try {
                store(client.update(JSONObject().put("hideLikeCounts", on)))
            } catch (e: Exception) {
                store(p)
                notice("Couldn't update: ${handle(e)}")
            }
        }

    companion object {
        /** Allowed username shape. */
        private val USERNAME = Regex("[A-Za-z0-9_]{3,30}")
    }
}
