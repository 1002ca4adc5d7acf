package app.momentum.spaces

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.momentum.account.Mentions
import app.momentum.account.PhotoLook
import app.momentum.spaces.camera.ComposerPhotos
import app.momentum.spaces.camera.PhotoStudioContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/**
 * The social terms prompt ([SocialViewModel.askTerms]) and the composer for the open
 * [SocialViewModel.draft]: who it is posted as and who sees it, its text with @mention suggestions (and a Pulse thread's
 * further parts), its photos, the people tagged, what publishing is doing, and Post / Cancel.
 */
@Composable
fun ComposerHost(social: SocialViewModel) {
    val tokens = Momentum.tokens
    if (social.askTerms != null) {
        AlertDialog(
            onDismissRequest = DismissTermsAction(social),
            title = { Text(tr("Posting on Momentum")) },
            text = { Text(tr("Keep it kind and lawful: posts that break the community rules are removed.")) },
            confirmButton = { TextButton(onClick = AcceptTermsAction(social)) { Text(tr("Agree")) } },
            dismissButton = { TextButton(onClick = DismissTermsAction(social)) { Text(tr("Not now")) } },
        )
    }
    val draft = social.draft ?: return
    // The photo open in the photo studio or (a Pulse's) in the photo editor, if any.
    var editing by remember { mutableStateOf<Uri?>(null) }
    var looking by remember { mutableStateOf<Uri?>(null) }
    Column(
        Modifier.fillMaxSize().background(tokens.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { social.closeDraft() }) { Text(tr("Cancel")) }
            Button(onClick = PublishAction(social), enabled = draft.status == null && (draft.text.isNotBlank() || draft.media.isNotEmpty())) { Text(tr("Post")) }
        }
        // Post as yourself or as a page you may post for (tags, thread parts and sound don't go with a page).
        social.postAs?.takeIf { it.isNotEmpty() }?.let { orgs ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(draft.asOrg == null, { social.postAsOrg(null) }, { Text(tr("Yourself")) })
                orgs.forEach { org -> FilterChip(draft.asOrg?.id == org.id, { social.postAsOrg(org) }, { Text(org.name) }) }
            }
        }
        // Who sees it: a post everyone or only followers, a story everyone or only close friends (a page's story goes to everyone).
        if (draft.kind != "story") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("public" to "Public", "followers" to "Followers").forEach { (id, label) ->
                    FilterChip(draft.visibility == id, { social.editDraft { it.copy(visibility = id) } }, { Text(tr(label)) })
                }
            }
        } else if (draft.asOrg == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("everyone" to "Everyone", "close_friends" to "Close friends").forEach { (id, label) ->
                    FilterChip(draft.audience == id, { social.editDraft { it.copy(audience = id) } }, { Text(tr(label)) })
                }
            }
        }
        LaunchedEffect(draft.audience) { LoadCloseFriendsTask(draft, social).run() }
        // The field keeps the caret, so an @-run is read where it is typed; a new draft starts a new field.
        var field by remember(draft.clientId) { mutableStateOf(TextFieldValue(draft.text, TextRange(draft.text.length))) }
        OutlinedTextField(
            value = field,
            onValueChange = { value -> field = value; social.editDraft { it.copy(text = value.text) } },
            label = { Text(tr("What's happening?")) },
            modifier = Modifier.fillMaxWidth(),
        )
        // People for the @-run before the caret; a pick writes their @username over it.
        val typing = Mentions.typing(field.text, field.selection.start)
        LaunchedEffect(typing) { SuggestMentionsTask(social, typing).run() }
        MentionSuggestions(social.mentionSuggestions.orEmpty(), social) { person ->
            val (start, _) = typing ?: return@MentionSuggestions
            val (text, caret) = Mentions.complete(field.text, start, field.selection.start, person.username ?: return@MentionSuggestions)
            field = TextFieldValue(text, TextRange(caret))
            social.editDraft { it.copy(text = text) }
        }
        // Photos (a Flow's video): picked from the phone, each photo tapped open in the photo studio to crop, filter or add text.
        val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { social.addMedia(listOf(it)) } }
        // A Pulse's photo gets a quick look in the photo editor instead; a feed post's photos can become one collage.
        if (draft.media.isNotEmpty() && draft.kind == "pulse") {
            PhotoStrip(draft.media, draft.looks, draft.status == null) { looking = it }
        } else if (draft.media.isNotEmpty()) {
            ComposerPhotos(draft.media, draft.edits, draft.status == null, { editing = it }, MoveMediaAction(social), RemoveMediaAction(social))
            if (draft.kind == "feed") TextButton(onClick = { social.makeCollage(draft.media) }, enabled = draft.status == null) { Text(tr("Make a collage")) }
        }
        TextButton(onClick = { pick.launch(PickVisualMediaRequest(if (draft.kind == "flow") ActivityResultContracts.PickVisualMedia.VideoOnly else ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = draft.status == null) {
            Text(tr(if (draft.kind == "flow") "Add a video" else "Add a photo"))
        }
        // People tagged on the post (a story or a page's post isn't tagged).
        if (draft.kind != "story" && draft.asOrg == null) {
            TagPeopleRow(draft.tags, social, draft.status == null) { tags -> social.editDraft { it.copy(tags = tags) } }
        }
        // A Pulse thread's further parts, each posted as a reply to the one before.
        draft.extra.forEachIndexed { i, part ->
            OutlinedTextField(
                value = part,
                onValueChange = { text -> social.editDraft { d -> d.copy(extra = d.extra.toMutableList().also { it[i] = text }) } },
                label = { Text(tr("Next in the thread")) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (draft.kind == "pulse" && draft.asOrg == null) {
            TextButton(onClick = { social.editDraft { it.copy(extra = it.extra + "") } }) { Text(tr("Add to thread")) }
        }
        draft.progress?.let { Text(it, color = tokens.muted) }
        draft.status?.let { Text(it, color = tokens.muted) }
        draft.error?.let { Text(it, color = tokens.error) }
    }
    editing?.let { uri ->
        PhotoStudioContent(uri, draft.kind, draft.edits[uri], { edits -> social.setEdits(uri, edits); editing = null }, { editing = null })
    }
    looking?.let { uri ->
        PhotoEditor(uri, draft.looks[uri] ?: PhotoLook(), done = { social.setLook(uri, it); looking = null }, cancel = { looking = null })
    }
}
