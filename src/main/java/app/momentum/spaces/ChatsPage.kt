package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import app.momentum.account.ChatMessage
import app.momentum.account.Conversation
import app.momentum.account.Person
import app.momentum.design.Geometry
import app.momentum.design.LocalIslandClearance
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URI

/**
 * The inbox's Chats tab: the open chat when there is one, the university groups when they are
 * open, otherwise the chat list with new-message and new-group sheets.
 */
@Composable
fun ChatsPage(inbox: InboxViewModel, social: SocialViewModel) {
    val open = inbox.open
    when {
        open != null -> ChatThread(inbox, social, open)
        inbox.groupsOpen -> UniGroupsScreen(inbox) { inbox.groupsOpen = false }
        else -> ChatList(inbox, social)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatList(inbox: InboxViewModel, social: SocialViewModel) {
    val tokens = Momentum.tokens
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    var newMessage by rememberSaveable { mutableStateOf(false) }
    var newGroup by rememberSaveable { mutableStateOf(false) }
    var people by remember { mutableStateOf<List<Person>>(emptyList()) }
    val chats = inbox.chats
    // With no chats yet, people to start one with are offered instead.
    LaunchedEffect(chats.isEmpty()) { if (chats.isEmpty()) inbox.findPeople("").onSuccess { people = it } }
    val chatRow = remember(chats, inbox) { ChatsPageConversationRow(chats, inbox) }
    val personRow = remember(people, inbox, social) { ChatsPagePersonRow(people, inbox, social) }

    PullToRefreshBox(refreshing.value, { scope.launch { refreshChats(inbox, refreshing) } }, Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Geometry.gutter, end = Geometry.gutter, top = 8.dp,
                bottom = LocalIslandClearance.current + 8.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr("Chats"), Modifier.weight(1f).semantics { heading() }, color = tokens.text,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    IconButton(onClick = { newGroup = true }) { RoleIcon("people", tr("New group"), size = 22.dp) }
                    IconButton(onClick = { newMessage = true }) { RoleIcon("compose", tr("New message"), size = 22.dp) }
                }
            }
            inbox.listError?.let { item { Text(tr(it), color = tokens.error, style = MaterialTheme.typography.bodyMedium) } }
            inbox.uniError?.let { item { Text(tr(it), color = tokens.error, style = MaterialTheme.typography.bodyMedium) } }
            if (inbox.collegeGroups.isNotEmpty()) item {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .clickable { inbox.groupsOpen = true }
                        .heightIn(min = 56.dp).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(tr("University groups"), true, 48)
                    Text(
                        tr("University groups"), Modifier.weight(1f).padding(horizontal = 12.dp),
                        color = tokens.text, style = MaterialTheme.typography.titleSmall,
                    )
                    val unread = inbox.collegeGroups.count { inbox.isUnread(it) }
                    if (unread > 0) Text("$unread", color = tokens.selected, fontWeight = FontWeight.Bold)
                    RoleIcon("chevron-right", null, tint = tokens.muted, size = 20.dp)
                }
            }
            if (inbox.loading && chats.isEmpty()) item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = tokens.selected)
                }
            }
            items(chats.size, key = ChatsPageKey({ inbox.key(it as Conversation) }, chats),
                contentType = ChatsPageContentType(ChatsPageNoKey, chats)) { chatRow(this, it) }
            if (chats.isEmpty() && !inbox.loading && inbox.listError == null) {
                item {
                    Text(
                        tr("No chats yet. Start one with someone below, or with their Momentum ID."),
                        Modifier.padding(vertical = 12.dp), color = tokens.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                items(people.size, key = ChatsPageKey({ (it as Person).id }, people),
                    contentType = ChatsPageContentType(ChatsPageNoKey, people)) { personRow(this, it) }
            }
        }
    }
    if (newMessage) NewMessageSheet(inbox, social) { newMessage = false }
    if (newGroup) NewGroupSheet(inbox, social) { newGroup = false }
}

/** Start a chat: search people by name, or open a chat straight from a Momentum ID. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewMessageSheet(vm: InboxViewModel, social: SocialViewModel, dismiss: () -> Unit) {
    val tokens = Momentum.tokens
    val scope = rememberCoroutineScope()
    var q by rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var people by remember { mutableStateOf<List<Person>>(emptyList()) }
    val trimmed = q.trim()
    val isId = trimmed.startsWith("VNW-", ignoreCase = true)
    LaunchedEffect(trimmed) {
        if (isId) return@LaunchedEffect
        if (trimmed.isNotEmpty()) delay(300)
        vm.findPeople(trimmed).onSuccess { people = it }.onFailure { error.value = it.message }
    }
    // The rows are built from the same list they are counted from: the lazy list reads its items later, when it lays out.
    val listed = people
    val row = remember(listed, vm, social, dismiss) { NewMessageSheetPersonRow(listed, vm, social, dismiss) }
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
        containerColor = tokens.surface,
    ) {
        Column(
            Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(tr("New message"), Modifier.semantics { heading() }, color = tokens.text, style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(
                value = q, onValueChange = { q = it.take(60); error.value = null },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                leadingIcon = { RoleIcon("search", null, tint = tokens.muted, size = 20.dp) },
                label = { Text(tr("Search by name, or an ID (VNW-…)")) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, autoCorrectEnabled = false),
                shape = RoundedCornerShape(Geometry.input),
            )
            error.value?.let { Text(tr(it), color = tokens.error, style = MaterialTheme.typography.bodyMedium) }
            if (isId) {
                TextButton(
                    onClick = { newMessageSheetStartById(scope, busy, vm, q, dismiss, error) },
                    enabled = !busy.value, modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(tr("Message {0}", trimmed.uppercase()), color = tokens.selected, fontWeight = FontWeight.SemiBold) }
            } else {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(listed.size, key = NewMessageSheetKey({ (it as Person).id }, listed),
                        contentType = NewMessageSheetContentType(NewMessageSheetNoKey, listed)) { row(this, it) }
                }
            }
        }
    }
}

/** The university groups, each opening its chat; back returns to the chat list. */
@Composable
private fun UniGroupsScreen(vm: InboxViewModel, close: () -> Unit) {
    val tokens = Momentum.tokens
    BackHandler(onBack = close)
    val groups = vm.collegeGroups
    val content = remember(groups, vm) { uniGroupsItemContent(groups, vm) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = Geometry.gutter, end = Geometry.gutter, top = 8.dp,
            bottom = LocalIslandClearance.current + 8.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = close) { RoleIcon("back", tr("Back"), size = 22.dp) }
                Text(tr("University groups"), Modifier.semantics { heading() }, color = tokens.text, style = MaterialTheme.typography.headlineSmall)
            }
        }
        items(groups.size, key = UniGroupsScreenKey({ vm.key(it) }, groups),
            contentType = uniGroupsItemContentType(groups, UniGroupsScreenNullContentType), itemContent = content)
    }
}

/** A university group's detail: its college and class, and its members with their roles; a member's row messages them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UniGroupInfoSheet(vm: InboxViewModel, dismiss: () -> Unit) {
    val tokens = Momentum.tokens
    LaunchedEffect(Unit) { vm.loadUni() }
    val detail = vm.uni
    val members = detail?.members.orEmpty()
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
        containerColor = tokens.surface,
    ) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(detail?.name ?: tr("Group info"), Modifier.semantics { heading() }, color = tokens.text, style = MaterialTheme.typography.headlineSmall)
            detail?.info?.let { Text(listOfNotNull(it.collegeName, it.className).joinToString(" · "), color = tokens.muted, style = MaterialTheme.typography.bodyMedium) }
            val row = remember(members, vm, dismiss) { UniGroupInfoSheetItem(members, true, vm, dismiss, tokens) }
            val key = UniGroupInfoSheetKey({ it.profileId ?: it.name }, members)
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                items(members.size, key = { key(it) ?: it },
                    contentType = UniGroupInfoSheetContentType(UniGroupInfoSheetNullContentType, members)) { row(this, it) }
            }
        }
    }
}

/** One open chat: header with calls and the chat's menu, the messages, and the box to write in. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatThread(vm: InboxViewModel, social: SocialViewModel, c: Conversation) {
    val tokens = Momentum.tokens
    val scope = rememberCoroutineScope()
    val calls: CallsViewModel = viewModel()
    val profiles: ProfileViewModel = viewModel()
    val upi = LocalUpi.current
    val filePreview = LocalFilePreview.current
    val uniGroup = c.myUni
    var menu by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf(false) }
    var uniInfo by remember { mutableStateOf(false) }
    var safety by remember { mutableStateOf(false) }
    var acting by remember { mutableStateOf<ChatMessage?>(null) }
    var removing by remember { mutableStateOf<ChatMessage?>(null) }
    val viewing = remember { mutableStateOf<ChatMessage?>(null) }
    BackHandler { vm.close() }

    val messages = vm.messages
    // The other side's key may have arrived with the newest messages.
    LaunchedEffect(messages) { vm.scanKeys() }
    val listState = rememberLazyListState()
    // Follows the newest message; loading earlier ones leaves the place alone.
    LaunchedEffect(messages.lastOrNull()?.let { it.clientId.ifBlank { it.id } }) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex + if (vm.hasOlder) 1 else 0)
    }
    val requestCall = rememberCallPermission { video ->
        if (c.isGroup) scope.launch { startGroupCall(vm, c, calls, video) } else calls.call(c.route, c.title, video)
    }
    val openProfile: (String) -> Unit = { id -> profiles.returnTo = c; profiles.open(id); vm.close() }
    val openPhoto = remember(filePreview, c) { PreviewOpener(filePreview, c, viewing) }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(vm::sendPhoto) }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(vm::sendFile) }

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { vm.close() }) { RoleIcon("back", tr("Back"), size = 22.dp) }
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).clickable {
                    if (c.isGroup && uniGroup == null) info = true
                    else if (uniGroup != null) uniInfo = true
                    else if (!c.isGroup) scope.launch { vm.profileIdFor(c)?.let(openProfile) }
                }.padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(c.title, c.isGroup, 36)
                Column(Modifier.padding(start = 10.dp)) {
                    Text(c.title, color = tokens.text, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val sub = when {
                        uniGroup != null -> uniGroup.collegeName
                        vm.e2eState(c) == E2EState.On -> tr("End-to-end encrypted")
                        else -> c.displayId
                    }
                    sub?.let { Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
                }
            }
            if (uniGroup == null) {
                IconButton(onClick = { requestCall(false) }) { RoleIcon("calls", tr("Voice call"), size = 22.dp) }
                IconButton(onClick = { requestCall(true) }) { RoleIcon("video", tr("Video call"), size = 22.dp) }
            }
            Box {
                IconButton(onClick = { menu = true }) { RoleIcon("more", tr("More"), size = 22.dp) }
                DropdownMenu(menu, { menu = false }) {
                    if (c.isGroup && uniGroup == null) DropdownMenuItem({ Text(tr("Group info")) }, { menu = false; info = true })
                    if (!c.isGroup) DropdownMenuItem({ Text(tr("View profile")) }, {
                        menu = false
                        scope.launch { vm.profileIdFor(c)?.let(openProfile) }
                    })
                    when (vm.e2eState(c)) {
                        E2EState.Off, E2EState.Invited -> DropdownMenuItem({ Text(tr("Turn on end-to-end encryption")) }, { menu = false; vm.turnOnE2E() })
                        E2EState.On -> DropdownMenuItem({ Text(tr("Safety number")) }, { menu = false; safety = true })
                        else -> {}
                    }
                    if (uniGroup?.canAnnounce == true) DropdownMenuItem(
                        { Text(if (uniGroup.announcement) tr("Let everyone post") else tr("Only admins can post")) },
                        { menu = false; vm.setAnnouncement(!uniGroup.announcement) },
                    )
                    if (upi != null && !c.isGroup) DropdownMenuItem({ Text(tr("Pay")) }, {
                        menu = false
                        scope.launch { threadScreenPay(upi, vm, c) }
                    })
                    if (vm.filesEnabled) DropdownMenuItem({ Text(tr("Send a file")) }, { menu = false; pickFile.launch("*/*") })
                }
            }
        }
        when (vm.e2eState(c)) {
            E2EState.Waiting -> Text(
                tr("Waiting for {0} to turn on end-to-end encryption.", c.title),
                Modifier.padding(horizontal = Geometry.gutter), color = tokens.muted, style = MaterialTheme.typography.bodySmall,
            )
            E2EState.Invited -> Text(
                tr("{0} turned on end-to-end encryption.", c.title),
                Modifier.padding(horizontal = Geometry.gutter), color = tokens.muted, style = MaterialTheme.typography.bodySmall,
            )
            else -> if (vm.e2eChanged(c)) Text(
                tr("{0}'s security code changed.", c.title),
                Modifier.padding(horizontal = Geometry.gutter), color = tokens.error, style = MaterialTheme.typography.bodySmall,
            )
        }
        vm.uni?.pins?.takeIf { uniGroup != null && it.isNotEmpty() }?.let { pins ->
            Row(Modifier.fillMaxWidth().padding(horizontal = Geometry.gutter, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                RoleIcon("pin", null, tint = tokens.selected, size = 18.dp)
                Text(
                    pins.first().content, Modifier.weight(1f).padding(horizontal = 8.dp), color = tokens.text,
                    style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (uniGroup?.canPin == true) TextButton(onClick = { vm.unpin(pins.first().messageId) }) { Text(tr("Unpin")) }
            }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = Geometry.gutter, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (vm.hasOlder) item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (vm.loadingOlder) CircularProgressIndicator(Modifier.size(22.dp), tokens.selected, strokeWidth = 2.dp)
                    else TextButton(onClick = { vm.loadOlder() }) { Text(tr("Earlier messages")) }
                }
            }
            items(messages.size) { i ->
                val m = messages[i]
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start,
                ) {
                    if (!m.fromMe && c.isGroup) m.senderName?.let {
                        Text(it, color = tokens.muted, style = MaterialTheme.typography.labelSmall)
                    }
                    Box(
                        Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp))
                            .background(if (m.fromMe) tokens.selected.copy(alpha = 0.22f) else tokens.raised)
                            .combinedClickable(
                                onClick = {
                                    when {
                                        m.failed && m.refusal == null -> vm.retry(m)
                                        m.type == "image" -> openPhoto(m)
                                        m.type == "file" -> m.file?.let { f ->
                                            filePreview?.open(PreviewSource.Remote(URI(BuildConfig.CORE_ORIGIN).resolve(f.url).toString(), f.name, f.mime, c.title))
                                        }
                                    }
                                },
                                onLongClick = { if (m.isConfirmed) acting = m },
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        when (m.type) {
                            "image" -> {
                                val photo by produceState(vm.cachedPhoto(m), m.clientId, m.id) { value = vm.photo(m) }
                                photo?.let {
                                    Image(it, contentDescription = tr("Photo"), contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)))
                                } ?: Text(vm.itemText(m, c.title), color = tokens.text)
                            }
                            else -> Column {
                                if (m.pinned) RoleIcon("pin", tr("Pinned"), tint = tokens.selected, size = 14.dp)
                                Text(vm.itemText(m, c.title), color = tokens.text, style = MaterialTheme.typography.bodyMedium)
                                vm.uploads[m.clientId]?.let { p ->
                                    Text(tr("Uploading {0}%", (p * 100).toInt()), color = tokens.muted, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                    when {
                        m.pending -> Text(tr("Sending…"), color = tokens.muted, style = MaterialTheme.typography.labelSmall)
                        m.failed -> Text(
                            m.refusal?.let { tr(it) } ?: tr("Not sent. Tap to try again."),
                            color = tokens.error, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        vm.threadError?.let { Text(tr(it), Modifier.padding(horizontal = Geometry.gutter), color = tokens.error, style = MaterialTheme.typography.bodySmall) }
        vm.photoError?.let { Text(tr(it), Modifier.padding(horizontal = Geometry.gutter), color = tokens.error, style = MaterialTheme.typography.bodySmall) }
        vm.uniError?.let { Text(tr(it), Modifier.padding(horizontal = Geometry.gutter), color = tokens.error, style = MaterialTheme.typography.bodySmall) }
        vm.replyTo?.let { target ->
            Row(Modifier.fillMaxWidth().padding(horizontal = Geometry.gutter, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Replying to: {0}", vm.itemText(target, c.title)), Modifier.weight(1f), color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = { vm.replyTo = null }) { RoleIcon("close", tr("Cancel reply"), size = 18.dp) }
            }
        }
        if (uniGroup != null && (!uniGroup.canPost || uniGroup.archived)) {
            Text(
                if (uniGroup.archived) tr("This group is archived.") else tr("Only admins can post in this group."),
                Modifier.fillMaxWidth().padding(Geometry.gutter), color = tokens.muted, style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 4.dp, bottom = LocalIslandClearance.current + 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = {
                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { RoleIcon("create-plus", tr("Send a photo"), size = 22.dp) }
                val key = vm.key(c)
                OutlinedTextField(
                    value = vm.drafts[key].orEmpty(), onValueChange = { vm.drafts[key] = it },
                    modifier = Modifier.weight(1f), maxLines = 5,
                    placeholder = { Text(tr("Message")) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    shape = RoundedCornerShape(24.dp),
                )
                TextButton(onClick = { vm.send() }, enabled = vm.drafts[key].orEmpty().isNotBlank()) {
                    Text(tr("Send"), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    acting?.let { m ->
        AlertDialog(
            onDismissRequest = { acting = null },
            text = {
                Column {
                    TextButton(onClick = { vm.replyTo = m; acting = null }) { Text(tr("Reply")) }
                    Row { listOf("👍", "❤️", "😂", "😮", "😢").forEach { e -> TextButton(onClick = { vm.react(m, e); acting = null }) { Text(e) } } }
                    TextButton(onClick = { vm.unreact(m); acting = null }) { Text(tr("Remove my reaction")) }
                    if (uniGroup?.canPin == true) TextButton(onClick = { vm.pin(m, !m.pinned); acting = null }) {
                        Text(if (m.pinned) tr("Unpin") else tr("Pin"))
                    }
                    if (uniGroup?.canRemove == true) TextButton(onClick = { removing = m; acting = null }) {
                        Text(tr("Remove message"), color = tokens.error)
                    }
                    if (!m.fromMe) TextButton(onClick = { ReportMessage.target = m.id; acting = null }) { Text(tr("Report")) }
                }
            },
            confirmButton = { TextButton(onClick = { acting = null }) { Text(tr("Close")) } },
        )
    }
    removing?.let { m ->
        var reason by remember(m) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(tr("Remove message?")) },
            text = {
                OutlinedTextField(reason, { reason = it.take(200) }, label = { Text(tr("Reason")) }, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(onClick = { vm.removeMessage(m, reason.trim()) { removing = null } }, enabled = reason.isNotBlank() && !vm.uniBusy) {
                    Text(tr("Remove"), color = tokens.error)
                }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(tr("Cancel")) } },
        )
    }
    if (safety) {
        val verified = vm.e2eVerified(c)
        AlertDialog(
            onDismissRequest = { safety = false },
            title = { Text(tr("Safety number")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("Compare this number with {0}. If they match, your chat is secure.", c.title), color = tokens.muted)
                    Text(vm.securityCode(c) ?: tr("Not available yet."), color = tokens.text, style = MaterialTheme.typography.titleMedium)
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.setVerified(c, !verified); safety = false }) {
                    Text(if (verified) tr("Clear verified") else tr("Mark as verified"))
                }
            },
            dismissButton = { TextButton(onClick = { safety = false }) { Text(tr("Close")) } },
        )
    }
    if (uniInfo) UniGroupInfoSheet(vm) { uniInfo = false }
    if (info) GroupInfoSheet(vm, social, { route ->
        scope.launch {
            val member = vm.groupInfo?.members?.firstOrNull { it.route == route } ?: return@launch
            vm.memberProfile(member)?.let(openProfile)
        }
    }) { info = false }
    viewing.value?.let { m ->
        Dialog(onDismissRequest = { viewing.value = null }) {
            val photo by produceState<ImageBitmap?>(vm.cachedPhoto(m), m.clientId, m.id) { value = vm.photo(m) }
            photo?.let { Image(it, contentDescription = tr("Photo"), modifier = Modifier.fillMaxWidth().clickable { viewing.value = null }) }
        }
    }
}
