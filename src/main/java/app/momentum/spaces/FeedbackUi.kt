/*
 * Shows a modal bottom sheet for sending feedback and for listing the member's own submissions. It
 * is driven by the shared Feedback object (open flag, active tab, pending capture, current screen)
 * and by a FeedbackClient built from the SocialViewModel. The send tab collects a category, a
 * message, an optional bitmap from the pending capture or the photo picker, and optional device
 * details. Send checks the draft, encodes the bitmap to JPEG off the main thread and calls
 * client.send with a per-draft request id. Entering the other tab reloads the submissions, marks
 * unread replies seen and draws each one with FeedbackRow.
 */
package app.momentum.spaces

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import android.graphics.Bitmap
import androidx.compose.material3.ExperimentalMaterial3Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.FeedbackClient
import app.momentum.account.FeedbackItem
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Builds the optional device map sent with feedback, with every value cut to 80 characters. Model
 * joins manufacturer and model with a space and trims the ends. The screen key is added only when
 * the given screen name has non-blank text, so a blank name yields three keys instead of four.
 */
internal fun deviceInfo(screen: String): Map<String, String> = buildMap {
    put("appVersion", "0.1.0-rebuild.12".take(80))
    put("android", Build.VERSION.RELEASE.take(80))
    put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80))
    if (!screen.isBlank()) put("screen", screen.take(80))
}

/**
 * In-app feedback sheet: send feedback to the Momentum team and see your own
 * submissions with their replies.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackHost(social: SocialViewModel) {
    // Nothing is composed while the sheet is closed, so the draft state below is created fresh on
    // each opening.
    if (!Feedback.open) return
    val tokens = Momentum.tokens
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a ready core there is no client to build, so the sheet stays hidden even when
    // Feedback.open is true.
    if (!social.coreReady) return
    // The client is rebuilt only when the view model changes. The token is passed as a lambda, so
    // social.token is read each time the client calls it rather than once here.
    val client = remember(social) { FeedbackClient(social.core) { social.token } }

    var category by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") }
    // Starts with any capture already pending in Feedback, so a screenshot taken before opening is
    // pre-attached.
    var screenshot by remember { mutableStateOf(Feedback.capture) }
    var includeDevice by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }
    var mine by remember { mutableStateOf<List<FeedbackItem>?>(null) }
    // Sent as clientId and replaced only after a successful send, so retrying after a failure
    // reuses the same id for the same draft.
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // A picked photo becomes the screenshot preview; it stays removable until Send.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) scope.launch {
        // pickImage reports through these two holders. The bitmap stays null unless it stores one,
        // and the problem text stays empty unless something went wrong.
        val shot = mutableStateOf<Bitmap?>(null); val problem = mutableStateOf("")
        pickImage(context, uri, shot, problem)
        // The preview is replaced by whatever the pick produced, so a pick that yields no bitmap
        // leaves no screenshot attached.
        screenshot = shot.value; if (problem.value.isNotEmpty()) error = problem.value
    } }

    // Entering the "mine" tab reloads the member's own submissions and marks
    // fresh replies seen.
    LaunchedEffect(Feedback.tab) {
        // The effect reruns on every tab change but only loads anything when the "mine" tab is
        // active.
        if (Feedback.tab != "mine") return@LaunchedEffect
        try {
            mine = client.mine()
            // Each seen call is wrapped separately, so one failing call neither stops the rest nor
            // discards the loaded list.
            mine?.filter { it.replyUnread }?.forEach { runCatching { client.seen(it.id) } }
        } catch (e: Exception) {
            // A failure of the load itself leaves mine unchanged and shows the message mapped by
            // social.handle.
            error = social.handle(e)
        }
    }

    // The sheet opens fully expanded instead of stopping at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissal is ignored while a send is in flight, so the sheet cannot close under a running
    // request.
    ModalBottomSheet(
        onDismissRequest = { if (!sending) Feedback.close() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
        containerColor = tokens.surface,
    ) {
        // imePadding comes last so the content, including the Send button, can scroll above the
        // on-screen keyboard.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                tr("Send feedback"),
                color = tokens.text,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.semantics { heading() },
            )
            // Tabs: send new feedback, or see your own.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("send" to "Send", "mine" to "My feedback").forEach { (key, label) ->
                    Chip(tr(label), Feedback.tab == key, Role.Tab) {
                        // Switching tabs clears any error, so a message from one tab is not shown
                        // on the other.
                        error = null
                        Feedback.tab = key
                    }
                }
            }
            if (Feedback.tab == "send") {
            // The thank-you line stays until the category or the message is changed, since both of
            // those handlers reset sent.
            if (sent) {
                Text(
                    tr("Thanks — we read every message."),
                    color = tokens.text,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }

            Text(
                tr("What is it about?"),
                color = tokens.muted,
                style = MaterialTheme.typography.labelLarge,
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FeedbackItem.CATEGORIES.forEach { (key, label) ->
                    Chip(tr(label), category == key, Role.RadioButton) {
                        // Choosing a category counts as starting a new draft, so the earlier
                        // confirmation is hidden.
                        category = key
                        sent = false
                    }
                }
            }

            // Input is cut to 2000 characters as it is typed, and any edit clears both the
            // confirmation and the current error.
            OutlinedTextField(
                value = message,
                onValueChange = { message = it.take(2000); sent = false; error = null },
                label = { Text("Your feedback") },
                enabled = !sending,
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )

            // Screenshot — previewable, removable before anything is sent.
            Text(
                tr("Screenshot (optional)"),
                color = tokens.muted,
                style = MaterialTheme.typography.labelLarge,
            )
            // A local copy is needed for the null check, because the delegated screenshot property
            // cannot be smart-cast.
            val shot = screenshot
            if (shot != null) {
                Image(
                    bitmap = shot.asImageBitmap(),
                    contentDescription = tr("Screenshot to send"),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(tokens.raised),
                )
                // Removing only clears this draft's preview. Feedback.capture is kept, so the
                // "Attach screenshot" button offers it again.
                TextButton(
                    onClick = { screenshot = null },
                    enabled = !sending,
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(tr("Remove screenshot"), color = tokens.selected) }
            } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Offer the pending capture held by Feedback, if there is one.
                Feedback.capture?.let { captured ->
                    OutlinedButton(onClick = { screenshot = captured }, enabled = !sending) {
                        Text(tr("Attach screenshot"), color = tokens.selected)
                    }
                }
                // ImageOnly limits the system picker to images. The result arrives in the picker
                // callback above.
                OutlinedButton(
                    onClick = {
                        val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        picker.launch(request)
                    },
                    enabled = !sending,
                ) { Text(tr("Attach a photo"), color = tokens.selected) }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !sending, role = Role.Checkbox) {
                        // The whole row acts as the checkbox, which is why the Checkbox below
                        // takes no change handler of its own.
                        includeDevice = !includeDevice
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = includeDevice, onCheckedChange = null)
                Column(Modifier.padding(start = 8.dp)) {
                    Text(tr("Include device info"), color = tokens.text)
                    Text(
                        tr("App version, Android version, phone model and the screen you were on. Never your messages or location."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Errors are kept as untranslated text and translated only here, at display time.
            error?.let {
                Text(
                    tr(it),
                    color = tokens.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
                )
            }

            OutlinedButton(
                onClick = {
                    val cat = category
                    when {
                        // Checks run in order. With no category and an empty message, only "Choose
                        // what it's about." is shown.
                        cat == null -> error = "Choose what it's about."
                        message.isBlank() -> error = "Write your feedback first."
                        else -> {
                            // Setting sending first disables the inputs and the button, so a
                            // second tap cannot start another request.
                            sending = true
                            error = null
                            scope.launch {
                                try {
                                    val bmp = screenshot
                                    // JPEG encoding runs on Dispatchers.Default to keep it off the
                                    // main thread. Without a screenshot, shot stays null and no
                                    // image is sent.
                                    val shot = bmp?.let { b -> withContext(Dispatchers.Default) { Feedback.jpeg(b) } }
                                    // Device info is attached only when the checkbox is ticked. It
                                    // uses the screen recorded in Feedback.where.
                                    client.send(
                                        clientId = requestId,
                                        category = cat,
                                        message = message,
                                        screenshot = shot?.let { it to "image/jpeg" },
                                        device = if (includeDevice) deviceInfo(Feedback.where) else null,
                                    )
                                    // On success the draft is cleared and the pending capture
                                    // dropped, so it is not offered again. A new request id starts
                                    // the next draft, while the device checkbox keeps its setting.
                                    sent = true
                                    category = null
                                    message = ""
                                    screenshot = null
                                    Feedback.capture = null
                                    requestId = UUID.randomUUID().toString()
                                } catch (e: IllegalArgumentException) {
                                    // The screenshot couldn't be prepared for upload.
                                    error = "That screenshot couldn't be prepared. Send your feedback without it."
                                } catch (e: Exception) {
                                    // Show the mapped message, not the raw exception text.
                                    error = social.handle(e)
                                } finally {
                                    // Runs on success and on both failure paths, so the form is
                                    // always re-enabled.
                                    sending = false
                                }
                            }
                        }
                    }
                },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                // The label follows sending, so it reads "Sending…" for as long as the request
                // runs.
                Text(
                    tr(if (sending) "Sending…" else "Send"),
                    color = tokens.selected,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            } else {
                // ── The member's own submissions.
                error?.let {
                    // On this tab the error is shown without a live region, unlike on the send
                    // tab.
                    Text(tr(it), color = tokens.error, style = MaterialTheme.typography.bodySmall)
                }
                val list = mine
                when {
                    // Loading shows only when nothing is loaded yet and there is no error. After a
                    // failed load, only the error is shown.
                    list == null && error == null ->
                        Text(tr("Loading…"), color = tokens.muted)
                    list != null && list.isEmpty() ->
                        Text(tr("You haven't sent any feedback yet."), color = tokens.muted)
                    // Every submission is drawn inline inside the scrolling column, with no lazy
                    // list.
                    list != null -> list.forEach { item -> FeedbackRow(item) }
                }
            }
        }
    }
}

@Composable
private fun Chip(label: String, on: Boolean, role: Role, onClick: () -> Unit) {
    val tokens = Momentum.tokens
    // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape. The 44dp minimum
    // height sets the touch target.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(50))
            .background(if (on) tokens.selected else tokens.raised)
            .clickable(role = role, onClick = onClick)
            .semantics { stateDescription = if (on) "Selected" else "Not selected" }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Callers translate the label before passing it, so the chip shows it as given.
        Text(
            label,
            color = if (on) tokens.onAction else tokens.text,
            style = MaterialTheme.typography.labelLarge,
            // Labels arrive already translated; keep the chip to one line.
            maxLines = 1,
        )
    }
}

// One of the member's own submissions, with its status and any team reply.
@Composable
private fun FeedbackRow(item: FeedbackItem) {
    val tokens = Momentum.tokens
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tokens.raised)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Categories are stored as key-to-label pairs. An unknown key shows as "Other".
            val category = FeedbackItem.CATEGORIES.firstOrNull { it.first == item.category }?.second ?: "Other"
            Text(
                "${tr(category)} · ${ago(item.at)}",
                color = tokens.muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            // Only the "fixed" status gets the highlighted badge colors. Any status missing from
            // STATUSES is labelled "Received".
            val fixed = item.status == "fixed"
            Text(
                tr(FeedbackItem.STATUSES[item.status] ?: "Received"),
                color = if (fixed) tokens.onAction else tokens.text,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (fixed) tokens.selected else tokens.surface)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            )
        }
        // Long messages are cut to four lines with an ellipsis.
        Text(
            item.message,
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        // The reply box appears only when a reply exists.
        item.reply?.let { reply ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(tokens.surface)
                    .padding(10.dp),
            ) {
                // A replyAt of zero or less is treated as having no time, so no age is shown after
                // the heading.
                Text(
                    tr("Reply from the Momentum team") +
                        (if (item.replyAt > 0) " · ${ago(item.replyAt)}" else ""),
                    color = tokens.selected,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The reply text is shown as sent, without translation or a line limit.
                Text(reply, color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
