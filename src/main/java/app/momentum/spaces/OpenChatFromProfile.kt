package app.momentum.spaces

import androidx.compose.runtime.MutableState

/** Opens a chat with the profile, pre-fills its draft and switches to the inbox; failures are reported on Today. */
internal suspend fun openChatFromProfile(
    model: InboxViewModel,
    profileId: String,
    text: String,
    settingsOpen: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    inInbox: MutableState<Boolean>,
    today: TodayViewModel,
) {
    // Panels only change on success; a failure leaves the current screen as it is.
    model.chatWith(profileId)
        .onSuccess { contact ->
            model.openContact(contact)
            // The draft is keyed by whichever contact is now open; if none is open the text is
            // dropped.
            model.open?.let { model.drafts[model.key(it)] = text }
            settingsOpen.value = false
            searchOpen.value = false
            inInbox.value = true
        }
        .onFailure { cause -> today.error = cause.message ?: "Couldn't open a chat." }
}
