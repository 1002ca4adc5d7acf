package app.momentum.spaces

import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.OrgSocialClient
import kotlinx.coroutines.launch

class SocialViewModel : AndroidViewModel {
    lateinit var orgClient: OrgSocialClient
        private set

    /** Block or unblock this page. Blocking hides its posts. */
    fun blockOrganization(on: Boolean) = viewModelScope.launch {
        val orgId = openOrg ?: return@launch
        try {
            orgClient.block(orgId, on)
            // Posts are removed only on block; unblocking brings nothing back here, only the
            // reload does.
            if (on) removePosts { it.org?.id == orgId }
            setNotice(if (on) "${ orgPage?.ref?.name ?: "This page" } is blocked. Its posts are hidden."
                      else "Unblocked.")
            // Waits for the reload to finish before this coroutine completes, so the page reflects
            // the new block state.
            loadOrganization().join()
        } catch (e: Exception) {
            setNotice("Couldn't update: ${handle(e)}")
        }
    }

    /** Report this page for review. */
    fun reportOrganization(reason: String) = viewModelScope.launch {
        val orgId = openOrg ?: return@launch
        try {
            orgClient.report(orgId, reason)
            setNotice("Thanks. The report was sent for review.")
        } catch (e: Exception) {
            setNotice("Couldn't report: ${handle(e)}")
        }
    }

    /** Save edits to the open page's profile. */
    fun editOrganization(
        bio: String, website: String, location: String, done: () -> Unit
    ) = viewModelScope.launch {
        val page = orgPage ?: return@launch
        orgBusy = true
        try {
            // A null result keeps the current page, and the success notice and done() still run.
            orgClient.edit(page.ref.id, page.revision, bio, website, location)?.let {
                orgPage = it
            }
            setNotice("Page updated.")
            done()
        } catch (e: Exception) {
            setNotice("Couldn't save: ${handle(e)}")
        }
        // Reached after success or any caught Exception, so the busy flag always clears.
        orgBusy = false
    }

    /** Set the organization's logo or cover. [which] is "logo" or "cover". */
    fun setOrganizationImage(which: String, uri: Uri) = viewModelScope.launch {
        val page = orgPage ?: return@launch
        orgBusy = true
        try {
            val (data, contentType) = prepare(uri, "feed")
            orgClient.setImage(page.ref.id, which, data, contentType)?.let {
                orgPage = it
            }
            // Any value other than "logo" is reported as the cover.
            setNotice(if (which == "logo") "Logo updated." else "Cover updated.")
        } catch (e: Exception) {
            setNotice("Couldn't update: ${handle(e)}")
        }
        orgBusy = false
    }
}
