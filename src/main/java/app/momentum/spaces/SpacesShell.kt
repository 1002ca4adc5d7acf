/*
 * Hosts the whole signed-in app around a current mode id. SpacesShell holds the navigation state
 * (mode, inbox, settings, search, Your Spaces and the back history) and turns requests from
 * widgets, notifications and view models into calls to select. It draws either the phone glass
 * dock with its island and mode dot, or the tablet frame, with overlays stacked on top. selectMode
 * switches modes and, through spacesShellBodyCapture, stores a third-size thumbnail of the screen
 * being left, cut from a layer that records every frame of the content. SocialPage,
 * SettingsScreen, ExplorePage, YouPage and LinkCard are the pages the shell shows inside it.
 */
package app.momentum.spaces

import android.app.NotificationManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.runtime.derivedStateOf
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import app.momentum.spaces.reels.ReelStudioScreen
import app.momentum.design.Geometry
import app.momentum.design.LocalIslandClearance
import app.momentum.spaces.camera.CameraCapabilitiesSection
import app.momentum.spaces.camera.OpenSourceLicencesSection
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.clickable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.momentum.account.Account
import app.momentum.account.AccountSignals
import app.momentum.account.ShareLink
import app.momentum.design.CompactIsland
import app.momentum.design.GlassDock
import app.momentum.design.GlassPreferences
import app.momentum.design.GlassSurface
import app.momentum.design.IslandItem
import app.momentum.design.IslandScrollState
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The signed-in app: the current mode on the glass dock with its island and the mode dot (or, on
 * a tablet build with a wide window, in the tablet frame), the inbox, profiles, search, Your
 * Spaces and settings, and the overlays that float over every mode.
 */
@Composable
fun SpacesShell(
    account: Account,
    inbox: InboxViewModel,
    social: SocialViewModel,
    modes: ModesViewModel,
    watch: WatchViewModel,
    maps: MapsViewModel,
    ride: RideViewModel,
    profiles: ProfileViewModel,
    settings: SwitcherSettings,
    signOut: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Tied to this composition, so anything launched from the callbacks below is cancelled when
    // the shell leaves.
    val uiScope = rememberCoroutineScope()
    // These come from the nearest ViewModelStoreOwner, so they survive recomposition and
    // configuration changes rather than being recreated each time.
    val calls: CallsViewModel = viewModel()
    val tools: ToolsViewModel = viewModel()
    val library: LibraryViewModel = viewModel()
    val books: BooksViewModel = viewModel()
    val lock: MyUniLockViewModel = viewModel()
    // Called on every recomposition with the current user id.
    lock.bind(account.userId)
    val today: TodayViewModel = viewModel()
    // May be null. The badge and the Sign-ins tab read it through ?. or let.
    val security = LocalSecurity.current

    // The mode starts from the last one saved in settings. The mode, inbox, settings, search, Your
    // Spaces and join flags survive recreation through rememberSaveable; history, the sign-out
    // prompt, scroll, switcher and thumbnails start afresh.
    val modeId = rememberSaveable { mutableStateOf(settings.lastMode) }
    val history = remember { mutableStateListOf<String>() }
    val inInbox = rememberSaveable { mutableStateOf(false) }
    val settingsOpen = rememberSaveable { mutableStateOf(false) }
    val searchOpen = rememberSaveable { mutableStateOf(false) }
    var spacesOpen by rememberSaveable { mutableStateOf(false) }
    var askSignOut by remember { mutableStateOf(false) }
    var joinUni by rememberSaveable { mutableStateOf(false) }
    val scroll = remember { IslandScrollState() }
    val switcher = remember { SwitcherState() }
    val nav = remember { TabletNav() }
    // Thumbnails by mode id, filled by spacesShellBodyCapture and handed to the switcher overlay.
    val thumbs = remember { mutableStateMapOf<String, ImageBitmap>() }
    // contentLayer holds the latest drawn frame of the content; thumbLayer is the scratch layer
    // the third-size copy is drawn into.
    val contentLayer = rememberGraphicsLayer()
    val thumbLayer = rememberGraphicsLayer()
    val contentSize = remember { mutableStateOf(IntSize.Zero) }
    // Either 1 or -1: the side the next mode slides in from, set by selectMode from the mode
    // order.
    val directionState = remember { mutableStateOf(1) }
    val reelHost = remember { ReelActionsHost() }
    // A new BroController for each signed-in user id.
    val bro = remember(account.userId) { BroController(context, account.userId) }
    val minorLocked by AccountSignals.minorLocked.collectAsState()

    // Every mode change in the shell goes through here. It closes settings, search and Your Spaces
    // first, then hands all the shared state to selectMode.
    val select: (String) -> Unit = { id ->
        settingsOpen.value = false
        searchOpen.value = false
        spacesOpen = false
        selectMode(
            id, history, uiScope, modeId, scroll, settings, nav, inbox, inInbox, contentSize,
            thumbLayer, density, layoutDirection, thumbs, contentLayer, directionState,
        )
    }
    // Opening the inbox also closes settings and search, so the inbox is what shows.
    val openInbox = { settingsOpen.value = false; searchOpen.value = false; inInbox.value = true }
    val openSettings = { searchOpen.value = false; settingsOpen.value = true }
    // Asking a colleague to cover a lesson opens a chat with them, the request in its draft.
    today.openChat = { id, text ->
        uiScope.launch { openChatFromProfile(inbox, id, text, settingsOpen, searchOpen, inInbox, today) }
    }
    // Where the edition allows the browser, the link opens the browser mode and loads there;
    // otherwise it goes to bro.openOutside.
    val openLink: (String) -> Unit = { url ->
        if (Edition.allows("browser")) { select("browser"); bro.open(url) } else bro.openOutside(url)
    }
    // openHistoryItem runs in a uiScope coroutine and receives everything selectMode needs, so it
    // can switch modes itself.
    val openHistory: (WatchHistory.Item) -> Unit = { h ->
        uiScope.launch {
            openHistoryItem(
                h, watch, social, settingsOpen, inInbox, history, uiScope, modeId, scroll, settings, nav,
                inbox, contentSize, thumbLayer, density, layoutDirection, thumbs, contentLayer,
                directionState, profiles,
            )
        }
    }
    // The tablet frame reads where the shell is and hands its picks back through the nav.
    SideEffect {
        // SideEffect runs after each successful composition, so the tablet nav always mirrors the
        // state just composed and holds the latest callbacks.
        nav.modeId = modeId.value
        nav.inInbox = inInbox.value
        nav.settingsOpen = settingsOpen.value
        nav.onMode = select
        nav.onInbox = openInbox
        nav.onSearch = { searchOpen.value = true }
        nav.onSettings = openSettings
        nav.onProfile = { profiles.open("me") }
        // Hidden modes leave the switcher and the stepping order.
        LocalModeList.ids = settings.visibleModes.map { it.id }
    }

    // A mode asked for elsewhere: a widget tap, a video opened from a share card.
    val pending = ModesWidget.pendingMode
    // pendingMode is cleared before acting, so one request is handled once. "chats" opens the
    // inbox; any other id goes through select.
    LaunchedEffect(pending) {
        val id = pending ?: return@LaunchedEffect
        ModesWidget.pendingMode = null
        if (id == "chats") openInbox() else select(id)
    }
    val requested = social.openModeRequest
    // Cleared first, then selected. selectMode ignores ids that are not known modes.
    LaunchedEffect(requested) {
        val id = requested ?: return@LaunchedEffect
        social.openModeRequest = null
        select(id)
    }
    // A profile opened from a chat goes back to that chat once closed.
    val reopen = profiles.reopenChat
    // reopenChat is cleared first, then that conversation is opened and the inbox shown.
    LaunchedEffect(reopen) {
        val c = reopen ?: return@LaunchedEffect
        profiles.reopenChat = null
        inbox.openConversation(c)
        openInbox()
    }
    // A tapped notification's route, for this account: open where it points (a chat once the list has it).
    val tapped = SpacesNotifications.route
    // Also keyed on the conversation list, so a chat route whose conversation has not loaded yet
    // returns early with the route still set, and runs again when the list changes. A route meant
    // for another account skips the when but is still cleared.
    LaunchedEffect(tapped, inbox.conversations) {
        val r = tapped ?: return@LaunchedEffect
        if (SpacesNotifications.routeFor == null || SpacesNotifications.routeFor == account.userId) when {
            r.startsWith("chat:") ->
                inbox.conversations.firstOrNull { it.route == r.removePrefix("chat:") }?.let { inbox.openConversation(it); openInbox() }
                    ?: return@LaunchedEffect
            r == "inbox" -> openInbox()
            // Keeps the current mode if it is a social one, otherwise uses feed, and sets that
            // mode's tab to activity. From watch, this opens feed on activity.
            r == "activity" -> (modeId.value.takeIf { it in SocialModes } ?: "feed").let { m -> select(m); modes.tabs[m] = "activity" }
            r == "safety" -> SafetyNotices.open = true
            r == "feedback" -> Feedback.openMine()
            r == "update" -> { SpacesNotifications.settingsSection = "about"; openSettings() }
            // A campus notice opens Today, as the first role held at the university.
            r == "my-uni-notices" -> { select("my-uni"); today.bind(account.userId) { profiles.sessionToken() }; today.openForNotice() }
            // Checked after the exact my-uni-notices case, so that route never reaches this
            // broader prefix match.
            r.startsWith("my-uni") || r.startsWith("lecture:") -> select("my-uni")
        }
        // Cleared after any route handled, unknown or meant for another account. Only an unmatched
        // chat route returns before this point.
        SpacesNotifications.route = null
    }
    // While the shell is up, shares go to its own sheet.
    DisposableEffect(Unit) {
        // The effect's result comes from SocialSheetsDisposable(), whose dispose runs when the
        // shell leaves composition.
        MomentumShare.shellActive = true
        SocialSheetsDisposable()
    }
    // Screen time runs while the app is in the foreground; a due nudge shows as a notice once.
    val shellLifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(shellLifecycle) {
        // The stored limits and usage clock are loaded before the observer is added. ON_START and
        // ON_STOP then start and stop the clock and tell the lock.
        TimeLimits.load(context)
        UsageClock.load(context)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) { UsageClock.start(); lock.appStarted() }
            if (event == Lifecycle.Event.ON_STOP) { UsageClock.stop(); lock.appStopped() }
        }
        shellLifecycle.addObserver(observer)
        // The effect's result is built from this lifecycle and observer, and its dispose runs when
        // the lifecycle changes or the shell leaves.
        ShellOnDispose(shellLifecycle, observer)
    }
    // Checks once a minute for as long as the shell is composed. A due nudge becomes the social
    // notice and is dismissed at once, so it shows a single time.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            UsageClock.tick()
            UsageClock.due()?.let { kind ->
                social.notice = if (kind == Nudges.Kind.LIMIT) {
                    tr("You've reached your daily time on Spaces.")
                } else {
                    tr("Time for a break?")
                }
                UsageClock.dismiss(kind)
            }
        }
    }

    val mode = modeId.value
    // The inbox keeps its tab under the key "inbox" and each mode under its own id. With nothing
    // stored, the inbox shows chats and a mode shows home.
    val tabKey = if (inInbox.value) "inbox" else mode
    val tab = modes.tabs[tabKey] ?: if (inInbox.value) "chats" else "home"
    // "create" is checked before the browser case: in watch it starts Watch's create flow, and
    // anywhere else it starts a social compose for the mode. Other browser ids go to the browser's
    // island function while the inbox is not open; otherwise the tab is stored and the island is
    // shown again.
    val chooseTab: (String) -> Unit = { id ->
        when {
            id == "create" && mode == "watch" -> watch.startCreate()
            id == "create" -> social.startCompose(mode)
            mode == "browser" && !inInbox.value -> IslandFunction(bro)(id)
            else -> { modes.tabs[tabKey] = id; scroll.show() }
        }
    }
    // The island's items follow the same split as the tabs: inbox items, the browser's own, or the
    // current mode's.
    val items: List<IslandItem> = when {
        inInbox.value -> InboxIsland
        mode == "browser" -> bro.islandItems
        else -> islandFor(mode)
    }
    // Badge counts by island id: unread chats, unseen sign-in events (0 without a security view
    // model) and new activity.
    val badges = mapOf(
        "chats" to inbox.conversations.count { inbox.isUnread(it) },
        "signins" to (security?.unseen?.size ?: 0),
        "activity" to social.activityNew,
    )

    // Settings, and over it the profile or hashtag on top of the stack, cover the mode.
    val top = profiles.stack.lastOrNull()
    // A leading # marks a hashtag on top of the stack. Any other entry is a profile id, and its
    // page also takes Back to pop the stack.
    val profilePage: (@Composable () -> Unit)? = when {
        top == null -> null
        top.startsWith("#") -> { { HashtagScreen(top.removePrefix("#"), profiles, social) } }
        else -> {
            {
                BackHandler { profiles.back() }
                ProfilePage(top, profiles, social, inbox, openSettings)
            }
        }
    }
    // Null while settings are closed. The trailing lambda is how the settings page closes itself.
    val settingsPage: (@Composable () -> Unit)? = if (!settingsOpen.value) null else {
        { SettingsScreen(settings, watch, profiles, social, signOut, { askSignOut = true }) { settingsOpen.value = false } }
    }
    // A profile or hashtag takes priority over settings when both are open.
    val panel = profilePage ?: settingsPage
    // The page for where the shell is now: the inbox tab, or the mode sliding in from the side
    // it lies on.
    val modePage: @Composable (String, Boolean) -> Unit = { m, tablet ->
        val t = modes.tabs[m] ?: "home"
        when {
            // Social modes choose their page by tab. Home on a tablet uses TabletSocialHome, whose
            // callback switches the mode to activity.
            m in SocialModes -> when (t) {
                "explore" -> ExplorePage(social, profiles) { searchOpen.value = true }
                "activity" -> ActivityPage(m, social, profiles, openSettings)
                "profile" -> ProfilePage("me", profiles, social, inbox, openSettings)
                else -> if (tablet) {
                    TabletSocialHome(m, social) { modes.tabs[m] = "activity" }
                } else {
                    SocialPage(m, social, openInbox)
                }
            }
            m == "watch" -> WatchScreen(watch, t, openHistory)
            m == "my-uni" -> {
                // The lock re-seals after a long enough time away from My Uni.
                DisposableEffect(lock) { lock.enteredMyUni(); onDispose { lock.leftMyUni() } }
                // A minor under either lock flag sees MinorNoCollegeScreen until they choose to
                // join, which sets joinUni. After that comes the My Uni lock, then the screens
                // themselves.
                if (ModeAccess.minor && (account.minorLock || minorLocked) && !joinUni) {
                    MinorNoCollegeScreen(account, profiles, { joinUni = true }, openInbox, openSettings)
                } else if (lock.locked) {
                    // The lock screen checks the typed password through the security view model.
                    MyUniLockScreen(lock) { password -> security!!.passwordProof(password) }
                } else {
                    val host = rememberMyUniHost(
                        account.userId,
                        { delta -> select(neighbourMode(m, delta)) },
                        { spacesOpen = true },
                    )
                    // Leaving My Uni goes back to the last mode visited, or opens Your Spaces when
                    // there is none.
                    MyUniScreen(host, books, tablet = tablet) { history.lastOrNull()?.let(select) ?: run { spacesOpen = true } }
                    MyUniScreens(account, profiles, host, openLink)
                }
            }
            // Reached only by modes other than the social ones, watch and my-uni, and only when
            // their tab is profile.
            t == "profile" -> ProfilePage("me", profiles, social, inbox, openSettings)
            m == "browser" -> {
                BroPage(bro, scroll)
                BroSheets(bro)
            }
            // Choosing a place in Maps stores it as the ride destination and switches to ride.
            // Ride's back action returns to maps.
            m == "maps" -> MapsPage(maps, t) { place -> maps.rideDestination = place; select("ride") }
            m == "ride" -> RideFlowPage(maps, ride) { select("maps") }
        }
    }
    // tablet is passed on so modePage can choose tablet layouts.
    val body: @Composable (Boolean) -> Unit = { tablet ->
        if (inInbox.value) {
            // Unknown or missing inbox tabs fall back to chats. signins shows nothing without a
            // security view model.
            when (tab) {
                "calls" -> CallsPage(calls)
                "signins" -> security?.let { SignInsPage(it) }
                "you" -> YouPage(account, { profiles.open("me") }, openSettings, { askSignOut = true })
                else -> ChatsPage(inbox, social)
            }
        } else {
            // Keyed on mode, so a mode change animates. The new page slides in a quarter of the
            // width from the side directionState gives and fades in while the old page fades out:
            // at width 400 with direction -1, it starts 100 px to the left.
            AnimatedContent(
                mode,
                transitionSpec = {
                    (slideInHorizontally { w -> directionState.value * w / 4 } + fadeIn()) togetherWith fadeOut()
                },
                label = "mode",
            ) { m -> modePage(m, tablet) }
        }
    }

    // Back walks out of panels, then tabs, then through the modes visited.
    BackHandler(enabled = !spacesOpen && (inInbox.value || tab != "home" || history.isNotEmpty())) {
        // The handler is off while Your Spaces is open, since that screen has its own, and on home
        // with no history, so Back then passes to whatever handles it below. It leaves the inbox
        // first, then resets a non-home tab, then walks the history.
        when {
            inInbox.value -> inInbox.value = false
            tab != "home" -> modes.tabs[tabKey] = "home"
            else -> {
                // Going back is not a new visit, so the mode left is not stacked again.
                select(history.removeAt(history.lastIndex))
                // select pushes the mode being left. If that is now the top of history, it is
                // dropped. With history [feed, watch] in maps: Back removes watch, select adds
                // maps giving [feed, maps], and maps is dropped, leaving [feed].
                if (history.lastOrNull() == mode) history.removeAt(history.lastIndex)
            }
        }
    }

    // The tablet frame needs both a tablet build and a window at least Adaptive.MEDIUM dp wide;
    // otherwise the phone dock is used.
    val tablet = BuildConfig.TABLET && LocalConfiguration.current.screenWidthDp >= Adaptive.MEDIUM.value
    // Only joystick styles show the mode dot; the others get ClassicSpacesButton in the island
    // instead.
    val dotShown = settings.style.joystick
    val dot: @Composable () -> Unit = {
        ModeDot(switcher, settings, mode, scroll.compact, { spacesOpen = true }, {
            // UNDISPATCHED starts the capture inside this call, so the current mode and frame are
            // read right away rather than on a later dispatch.
            uiScope.launch(start = CoroutineStart.UNDISPATCHED) {
                spacesShellBodyCapture(
                    settings, nav, inbox, inInbox, contentSize, modeId, thumbLayer, density, layoutDirection,
                    thumbs, contentLayer,
                )
            }
        }, select)
    }
    // Gives everything below the reel actions host, the double-tap-to-like setting and the mode
    // dot slot, which is null when no dot is shown.
    CompositionLocalProvider(
        LocalReelActionsHost provides reelHost,
        LocalDoubleTapLike provides settings.doubleTapLike,
        LocalModeDot provides (if (dotShown) ModeDotSlot(settings.left, dot) else null),
    ) {
        Box(Modifier.fillMaxSize()) {
            // Applied to whichever container holds the content: it tracks the content's size and
            // records each frame into contentLayer.
            val recorded = Modifier
                .fillMaxSize()
                .onSizeChanged { contentSize.value = it }
                .drawWithContent {
                    // Every frame is kept, so the dot's thumbnails can be cut from it.
                    contentLayer.record { this@drawWithContent.drawContent() }
                    // The recorded layer is then drawn, so what shows on screen is exactly what
                    // was recorded.
                    drawLayer(contentLayer)
                }
            if (tablet) {
                TabletFrame(nav, settings.visibleModes, { size ->
                    ProfileAvatar(account.name, LocalKnownPhoto.current(account.userId), social, size)
                }) {
                    Column(recorded) {
                        // The top bar is skipped when a panel covers the content, and for My Uni
                        // outside the inbox.
                        if (panel == null && (inInbox.value || mode != "my-uni")) {
                            val title = if (inInbox.value) tr("Inbox") else modeById(mode).title
                            TabletTopBar(title, items, tab, chooseTab, badges)
                        }
                        // On a tablet the panel takes the body's place inside the frame. On a
                        // phone it is drawn as a full-screen overlay further down.
                        Box(Modifier.weight(1f)) { if (panel != null) panel() else body(true) }
                    }
                }
            } else {
                // My Uni has its own navigation, and settings and profiles their own bars.
                val island = panel == null && (inInbox.value || mode != "my-uni")
                // The island shows only when the rule above allows it and scrolling has not hidden
                // it.
                GlassDock(
                    modifier = recorded,
                    scroll = scroll,
                    islandVisible = island && !scroll.hidden,
                    island = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The dot sits on the left or right edge of the island, following
                            // settings.left.
                            if (dotShown && settings.left) dot()
                            CompactIsland(
                                items, tab, chooseTab, scroll, Modifier.weight(1f),
                                slide = settings.slideIsland, haptics = settings.haptics, badges = badges,
                            )
                            if (dotShown && !settings.left) dot()
                            // Classic has no dot: its profile button steps through modes or opens Your Spaces.
                            if (!dotShown) ClassicSpacesButton(
                                { spacesOpen = true },
                                { delta -> select(neighbourMode(mode, delta)) },
                            )
                        }
                    },
                ) { body(false) }
                // When the island is hidden or not shown, the dot floats alone in the bottom
                // corner on its side, above the navigation bar.
                if (dotShown && !(island && !scroll.hidden)) {
                    Box(
                        Modifier
                            .align(if (settings.left) Alignment.BottomStart else Alignment.BottomEnd)
                            .windowInsetsPadding(WindowInsets.navigationBars)
                            .padding(12.dp),
                    ) { dot() }
                }
            }

            // The overlays are drawn in this order, so each later one sits on top: Your Spaces,
            // search, settings, suggestions, close friends, profiles, then sheets, the switcher
            // and the call screen last.
            if (spacesOpen) YourSpaces(mode, settings.haptics, { spacesOpen = false }, select)
            if (searchOpen.value) {
                SearchScreen(social, watch, inbox, profiles, select) { searchOpen.value = false }
            }
            // Phone only. On a tablet, settings sit inside the frame instead.
            if (!tablet) settingsPage?.let { page -> Box(Modifier.fillMaxSize().background(Momentum.tokens.bg)) { page() } }
            if (social.suggestionsOpen) PeopleSuggestionsScreen(social) { id -> profiles.open(id) }
            if (social.closeFriendsOpen) CloseFriendsScreen(social)
            // Drawn after settings, suggestions and close friends, so an open profile covers them.
            if (!tablet) profilePage?.let { page -> Box(Modifier.fillMaxSize().background(Momentum.tokens.bg)) { page() } }
            ViewingPosts(profiles, social)
            PulseThread(social)
            if (social.openOrg != null) OrganizationPage(social)
            if (tools.visible) ToolsScreen(tools)
            if (library.visible) {
                LibraryScreen(library, openLink)
            }
            // Setting MomentumShare.request to null is what closes the sheet.
            MomentumShare.request?.let { request -> SendToSheet(inbox, request) { MomentumShare.request = null } }
            ComposerHost(social)
            SoundSheet(social)
            social.reelStudio?.let { request -> ReelStudioScreen(social, request) }
            ReelActionsLayer(switcher, reelHost, settings.reelOnDot && dotShown, settings.left, settings.haptics)
            ModeSwitcherOverlay(switcher, settings, thumbs)
            CallScreen(calls)
        }
    }

    // The sign-out prompt sits outside the provider box. Confirm closes it before signOut runs.
    if (askSignOut) {
        AlertDialog(
            onDismissRequest = { askSignOut = false },
            confirmButton = {
                TextButton({ askSignOut = false; signOut() }) { Text(tr("Sign out"), color = Momentum.tokens.error) }
            },
            dismissButton = { TextButton({ askSignOut = false }, content = cancelButtonLambda) },
            title = signOutTitleLambda,
            text = signOutBodyLambda,
        )
    }
}

/**
 * Opens [id] when this edition and account may: the leaving mode's screen is kept as its thumbnail,
 * the visit is remembered for Back, and the island comes back for the new mode.
 */
internal fun selectMode(
    id: String,
    history: SnapshotStateList<String>,
    uiScope: CoroutineScope,
    modeId: MutableState<String>,
    scroll: IslandScrollState,
    settings: SwitcherSettings,
    tabletNav: TabletNav,
    inbox: InboxViewModel,
    inInbox: MutableState<Boolean>,
    contentSize: MutableState<IntSize>,
    thumbLayer: GraphicsLayer,
    density: Density,
    layoutDirection: LayoutDirection,
    thumbs: SnapshotStateMap<String, ImageBitmap>,
    contentLayer: GraphicsLayer,
    directionState: MutableState<Int>,
) {
    // Ids that are not known modes are ignored before anything changes.
    if (getSpaceModes().none { it.id == id }) return
    // The capture starts while modeId still holds the mode being left, and UNDISPATCHED runs it
    // inside this call, so the thumbnail is stored under that mode before modeId changes below.
    uiScope.launch(start = CoroutineStart.UNDISPATCHED) {
        spacesShellBodyCapture(
            settings, tabletNav, inbox, inInbox, contentSize, modeId, thumbLayer, density, layoutDirection,
            thumbs, contentLayer,
        )
    }
    // Choosing a mode always closes the inbox, even when it is already the current mode.
    inInbox.value = false
    tabletNav.inInbox = false
    val from = modeId.value
    // Choosing the current mode stops here, after the inbox is closed, leaving history, direction
    // and scroll as they were.
    if (id == from) return
    val order = getSpaceModes().map { it.id }
    // With order [feed, watch, maps], going from watch to maps gives 1 because index 2 is at least
    // 1, and going to feed gives -1. A from that is not in the list has index -1, so the result is
    // 1.
    directionState.value = if (order.indexOf(id) >= order.indexOf(from)) 1 else -1
    // The first copy of the target leaves history and the mode being left goes on top, so Back
    // returns to it.
    history.remove(id)
    history.add(from)
    modeId.value = id
    tabletNav.modeId = id
    // The new mode is saved as the last one, and the island's scroll state is reset so it shows
    // again.
    settings.rememberMode(id)
    scroll.reset()
}

/**
 * Keeps the current mode's screen, a third of its size, as that mode's thumbnail for the switcher
 * previews and deck. Nothing is kept for the inbox, an open chat or settings, or without a dot.
 */
internal suspend fun spacesShellBodyCapture(
    settings: SwitcherSettings,
    nav: TabletNav,
    model: InboxViewModel,
    inInbox: MutableState<Boolean>,
    contentSize: MutableState<IntSize>,
    modeId: MutableState<String>,
    thumbLayer: GraphicsLayer,
    density: Density,
    direction: LayoutDirection,
    thumbs: SnapshotStateMap<String, ImageBitmap>,
    contentLayer: GraphicsLayer,
) {
    // No thumbnail is taken without a joystick style, in the inbox, while the nav reports settings
    // open, or while a conversation is open.
    if (!settings.style.joystick || inInbox.value || nav.settingsOpen || model.open != null) return
    val size = contentSize.value
    // A side under 3 px would shrink to 0 at a third. A 1080×2340 screen gives a 360×780
    // thumbnail.
    if (size.width < 3 || size.height < 3) return
    // Read before the recording and the bitmap copy, so the thumbnail is stored under the mode
    // that was showing at the start.
    val key = modeId.value
    // The full frame from contentLayer is drawn at a third of its size, scaled about the top-left
    // corner, into the smaller layer.
    thumbLayer.record(density, direction, IntSize(size.width / 3, size.height / 3)) {
        scale(1f / 3f, pivot = Offset.Zero) { drawLayer(contentLayer) }
    }
    // Replaces any earlier thumbnail for the same mode.
    thumbs[key] = thumbLayer.toImageBitmap()
}

/** Your Spaces: every mode as a tile of the liquid grid. */
@Composable
private fun YourSpaces(current: String, haptics: Boolean, close: () -> Unit, choose: (String) -> Unit) {
    val tokens = Momentum.tokens
    val gridScroll = rememberScrollState()
    // Width of the scrolling box in px, used to describe the visible window to the grid.
    var width by remember { mutableIntStateOf(0) }
    BackHandler(onBack = close)
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Text(
            tr("Your Spaces"),
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            color = tokens.text,
            style = MaterialTheme.typography.headlineSmall,
        )
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .onSizeChanged { width = it.width }
                .verticalScroll(gridScroll),
        ) {
            // The rect lambda gives the grid its visible window in content coordinates, from the
            // scroll offset down one viewport height: offset 300 with a 1200 px viewport gives top
            // 300 and bottom 1500. Choosing closes Your Spaces first, then selects.
            LiquidSpacesGrid(
                current,
                gridScroll,
                { Rect(0f, gridScroll.value.toFloat(), width.toFloat(), (gridScroll.value + gridScroll.viewportSize).toFloat()) },
                haptics,
            ) { id -> close(); choose(id) }
        }
    }
}

/** Classic style's profile button: a tap opens Your Spaces, a swipe up or down steps a mode. */
@Composable
private fun ClassicSpacesButton(open: () -> Unit, step: (Int) -> Unit) {
    // Vertical drag distance in px since the drag began, negative upward.
    var travel by remember { mutableStateOf(0f) }
    GlassSurface(
        Modifier
            .padding(end = 12.dp)
            .size(52.dp)
            .clickable(onClickLabel = tr("Your Spaces"), onClick = open)
            .pointerInput(Unit) {
                // A drag of more than 48 px upward steps to the next mode, and more than 48 px
                // downward to the previous one; shorter drags do nothing. A travel of -60 calls
                // step(1).
                detectVerticalDragGestures(
                    onDragStart = { travel = 0f },
                    onDragEnd = { if (travel < -48f) step(1) else if (travel > 48f) step(-1) },
                ) { _, dy -> travel += dy }
            },
        shape = CircleShape,
    ) {
        RoleIcon("profile", tr("Your Spaces"), Modifier.align(Alignment.Center), tint = Momentum.tokens.text)
    }
}

/**
 * A social mode's timeline (feed, flow or pulse) in the scope its chips pick, a page at a time,
 * with the stories row over Feed, trending tags over Discover and people to follow between posts.
 * Flow keeps its own bar.
 */
@Composable
fun SocialPage(section: String, model: SocialViewModel, onInbox: () -> Unit = {}) {
    val tokens = Momentum.tokens
    // The scope and timeline for this section are read from the model on each composition.
    val scope = model.scope(section)
    val timeline = model.timeline(section)
    val list = rememberLazyListState()
    // A bumped forYouVersion (interests, a mute, a reset) means the cached timelines were dropped.
    LaunchedEffect(section, scope, model.forYouVersion) { model.load(section) }
    val discover = scope == "explore" && section != "flow"
    // Discover is the explore scope outside Flow. The effect exists only while that holds, so
    // trending loads each time Discover comes into view.
    if (discover) LaunchedEffect(Unit) { model.loadTrending() }
    // The next page is asked for as the last few posts come into view.
    val nearEnd by remember(list) {
        // derivedStateOf recomputes as the list scrolls but triggers recomposition only when the
        // yes-or-no answer flips. With 20 items it turns true once item 17 is visible, and an
        // empty list counts as near the end.
        derivedStateOf {
            val info = list.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    // Keyed on the post count too, so a page that arrives with the end still in view asks again.
    // The loadingMore check prevents a second request while one is running.
    LaunchedEffect(nearEnd, timeline.hasMore, timeline.posts.size) {
        if (nearEnd && timeline.hasMore && !timeline.loadingMore) model.loadMore(section)
    }
    // The Flow reel on screen puts its like, replies, save and share on the reel actions, as a Watch short does.
    val reelHost = LocalReelActionsHost.current
    val context = LocalContext.current
    // The list starts with a "top" row, and Flow has no stories or trending rows, so the post on
    // screen is at firstVisibleItemIndex - 1, floored at 0.
    if (section == "flow") timeline.posts.getOrNull((list.firstVisibleItemIndex - 1).coerceAtLeast(0))?.let { p ->
        DisposableEffect(p) {
            // Keyed on the post, so scrolling to another reel replaces the actions. Missing likes
            // count as 0 and hide the count, and the effect's result is built by
            // ReelActionsDisposable.
            reelHost.current = ReelActions(
                p.id, p.liked, p.likes ?: 0, p.comments, p.saved,
                onLike = { model.toggle(p, "like") }, onComment = { model.openReplies(p) },
                onSave = { model.toggle(p, "save") },
                onShare = { MomentumShare.share(context, ShareRequest(p.name, ShareLink.post(p.id))) },
                countHidden = p.likesHidden || p.likes == null,
            )
            ReelActionsDisposable(reelHost, p)
        }
    }
    // Rebuilt only when the post list or the model changes.
    val content = remember(timeline.posts, model) { PostItemContent(timeline.posts, model) }
    val openTag = LocalOpenHashtag.current
    // Flow's bar is white over the dark of its reels.
    Column(Modifier.fillMaxSize().background(if (section == "flow") Color.Black else tokens.bg)) {
        // Flow draws its own bar; the other sections get a title row with suggestions and inbox
        // buttons, plus the scope chips.
        if (section == "flow") {
            FlowTopBar(model, onInbox)
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .heightIn(min = Geometry.headerMin)
                    .padding(start = Geometry.gutter, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tr(modeById(section).title),
                    Modifier.weight(1f),
                    color = tokens.text,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                IconButton({ model.openSuggestions() }, content = peopleToFollowIconLambda)
                IconButton(onInbox) { RoleIcon("chats", tr("Inbox"), tint = tokens.text) }
            }
            Box(Modifier.padding(horizontal = Geometry.gutter, vertical = 4.dp)) {
                ScopeChipRow(section, scope, model) { model.chooseScope(section, it) }
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            state = list,
            contentPadding = PaddingValues(bottom = LocalIslandClearance.current + 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A fixed first row keeps the list at the top when newer posts arrive above.
            item("top") { spacerLambda() }
            if (section == "feed") item("stories") { StoryRow(model) }
            if (discover) item("trending") { TrendingSection(model, openTag) }
            // Posts are keyed by id, so posts added above keep their rows and state. Outside Flow,
            // a suggestions carousel follows each index that SuggestionSlots names.
            items(timeline.posts.size, key = { timeline.posts[it].id }) { i ->
                Column {
                    with(content) { invoke(i) }
                    if (section != "flow") SuggestionSlots.after(i)?.let { SuggestionsCarousel(model, row = it) }
                }
            }
            // A spinner shows while the first page or more posts load. The empty text shows only
            // once loaded, with no posts and nothing loading.
            if (timeline.loading || timeline.loadingMore) {
                item("loading") {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = tokens.selected)
                    }
                }
            } else if (timeline.loaded && timeline.posts.isEmpty()) {
                item("empty") {
                    Text(
                        tr("Nothing here yet."),
                        Modifier.fillMaxWidth().padding(24.dp),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/** Opens [path] below the settings page showing now. */
internal fun settingsScreenOpen(trail: MutableState<String>, path: String) {
    // The trail is a slash-joined path of page names: an empty trail plus "display" gives
    // "display", and adding "x" then gives "display/x".
    trail.value = if (trail.value.isEmpty()) path else trail.value + "/" + path
}

/**
 * Settings: the links on its first page and the page each opens — display and the mode dot,
 * Watch, notifications, personal controls, tags, devices, camera, about and your account.
 */
@Composable
fun SettingsScreen(
    settings: SwitcherSettings,
    watch: WatchViewModel,
    profiles: ProfileViewModel,
    social: SocialViewModel,
    signOut: () -> Unit,
    askSignOut: () -> Unit,
    close: () -> Unit,
) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    val phone = LocalPhone.current
    // Survives recreation. An empty trail is the first page.
    val trail = rememberSaveable { mutableStateOf("") }
    // Remembered per trail state, so the open function stays the same across recompositions.
    val open = remember(trail) { SettingsScreenOpenFunction(trail) }
    // Only the last segment picks the page and its title, so "personal/x" shows page x.
    val page = trail.value.substringAfterLast('/')
    // Back drops one segment, leaving an empty trail after the last one. On the first page it
    // closes settings.
    val back = { if (trail.value.isEmpty()) close() else trail.value = trail.value.substringBeforeLast('/', "") }
    BackHandler(onBack = back)
    // A tapped update banner opens its section.
    val section = SpacesNotifications.settingsSection
    // A pending section replaces the whole trail instead of appending, and is cleared so it opens
    // only once.
    LaunchedEffect(section) { section?.let { trail.value = it; SpacesNotifications.settingsSection = null } }
    val titles = mapOf(
        "" to "Settings", "display" to "Your Spaces", "watch" to "Watch", "notifications" to "Notifications", "personal" to "Personal controls",
        "tags" to "Tags and mentions", "devices" to "Your devices", "camera" to "Camera", "about" to "About",
        "account" to "Your account", "privacy" to "Privacy", "myuni-lock" to "My Uni lock",
    )
    Column(Modifier.fillMaxSize().background(tokens.bg).windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().heightIn(min = Geometry.headerMin), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { RoleIcon("back", tr("Back"), tint = tokens.text) }
            // Pages with no entry in titles are headed Settings.
            Text(tr(titles[page] ?: "Settings"), color = tokens.text, style = MaterialTheme.typography.titleLarge)
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Geometry.gutter, 8.dp, Geometry.gutter, 24.dp + LocalIslandClearance.current),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (page) {
                "" -> {
                    item {
                        // listOfNotNull drops the devices link when there is no phone, and the
                        // feedback link unless its release gate is on.
                        LinkCard(
                            listOfNotNull(
                                SettingsLink(tr("Your Spaces"), "tune", tr(settings.style.title)) { open("display") },
                                SettingsLink(tr("Watch"), "watch") { open("watch") },
                                SettingsLink(tr("Notifications"), "notifications") { open("notifications") },
                                SettingsLink(tr("Personal controls"), "clock") { open("personal") },
                                SettingsLink(tr("Tags and mentions"), "tag") { open("tags") },
                                SettingsLink(tr("Privacy"), "privacy") { open("privacy") },
                                SettingsLink(tr("My Uni lock"), "lock") { open("myuni-lock") },
                                SettingsLink(tr("Close friends"), "close-friends") { social.closeFriendsOpen = true },
                                phone?.let { SettingsLink(tr("Your devices"), "devices") { open("devices") } },
                                SettingsLink(tr("Camera"), "camera") { open("camera") },
                                SettingsLink(tr("About"), "info", BuildConfig.VERSION_NAME) { open("about") },
                                SettingsLink(tr("Send feedback"), "chats") { Feedback.open(context, "settings") }.takeIf { ReleaseGates.feedback },
                                SettingsLink(tr("Your account"), "profile") { open("account") },
                            ),
                        )
                    }
                    item { LinkCard(listOf(SettingsLink(tr("Sign out"), "logout", onClick = askSignOut))) }
                }
                "display" -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Title("Theme", "")
                        // Theme names get a capital first letter, so "dark" shows as "Dark".
                        Choices(SwitcherSettings.THEMES.map { it to tr(it.replaceFirstChar(Char::uppercase)) }, settings.theme, settings::chooseTheme)
                        Title("Mode dot", settings.style.summary)
                        Choices(listOf("off" to tr("Off"), "left" to tr("Left"), "right" to tr("Right")), settings.dot, settings::chooseDot)
                        // The switcher style and hold time appear only for joystick styles.
                        if (settings.style.joystick) {
                            Title("Switcher", settings.style.how)
                            Choices(SwitcherStyle.entries.filter { it.joystick }.map { it to tr(it.title) }, settings.style, settings::chooseStyle)
                            Title("Hold to open", "")
                            Choices(listOf(150L to tr("Short"), 300L to tr("Long")), settings.holdMs, settings::chooseHoldMs)
                        }
                        ToggleRow("Preview", "See the mode you aim at before you lift.", settings.preview, settings::choosePreview)
                        ToggleRow("Haptics", "A tick as you cross each mode.", settings.haptics, settings::chooseHaptics)
                        ToggleRow("Reduce motion", "Fewer animations.", settings.reduceMotion, settings::chooseReduceMotion)
                        ToggleRow("Show touches", "A spot where your finger is.", settings.showTouches, settings::chooseShowTouches)
                        ToggleRow("Reel actions on the dot", "Like, reply and share fan out above the dot.", settings.reelOnDot, settings::chooseReelOnDot)
                        ToggleRow("Double-tap to like", "", settings.doubleTapLike, settings::chooseDoubleTapLike)
                        ToggleRow("Slide along the island", "", settings.slideIsland, settings::chooseSlideIsland)
                        ToggleRow("Solid navigation", "No see-through glass behind the island.", GlassPreferences.rememberSolid()) {
                            GlassPreferences.setSolid(context, it)
                        }
                        Title("Modes", "Favourites come first on the dot; hidden modes leave every list.")
                        getSpaceModes().forEach { m ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(tr(m.title), Modifier.weight(1f), color = tokens.text, style = MaterialTheme.typography.titleSmall)
                                FilterChip(m.id in settings.favourites, {
                                    // toggleFavourite and toggleHidden may return a message, which
                                    // is shown as a social notice.
                                    settings.toggleFavourite(m.id)?.let { social.notice = tr(it) }
                                }, { Text(tr("Favourite")) })
                                FilterChip(m.id in settings.hidden, {
                                    settings.toggleHidden(m.id)?.let { social.notice = tr(it) }
                                }, { Text(tr("Hidden")) })
                            }
                        }
                    }
                }
                "watch" -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Title("Previews", "")
                        Choices(listOf("always" to tr("Always"), "wifi" to tr("On Wi-Fi"), "off" to tr("Never")), watch.previews, watch::choosePreviews)
                        ToggleRow("Autoplay", "", watch.autoplay, watch::chooseAutoplay)
                        ToggleRow("Data saver", "", watch.dataSaver, watch::chooseDataSaver)
                        ToggleRow("Resume where you left off", "", watch.resume, watch::chooseResume)
                        Title("Skip back and forward", "")
                        Choices(listOf(5, 10, 15, 30).map { it to tr("{0} s", it) }, watch.skipSeconds, watch::chooseSkip)
                    }
                }
                // A switch for each channel channels() made ("on:<kind>"), and one for message previews.
                "notifications" -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Local overrides make a flipped switch show its new value at once. Keys
                        // with no entry read the stored setting instead.
                        val on = remember { mutableStateMapOf<String, Boolean>() }
                        // One switch for each channel registered with NotificationManager, stored
                        // under "on:" plus the channel id.
                        context.getSystemService(NotificationManager::class.java)!!.notificationChannels.forEach { c ->
                            ToggleRow(c.name.toString(), c.description.orEmpty(), on["on:${c.id}"] ?: SpacesNotifications.enabled(context, c.id)) {
                                on["on:${c.id}"] = it; SpacesNotifications.set(context, "on:${c.id}", it)
                            }
                        }
                        ToggleRow("Message previews", "Off: a banner says \"New message\" instead of the text.", on["previews"] ?: SpacesNotifications.previews(context)) {
                            on["previews"] = it; SpacesNotifications.set(context, "previews", it)
                        }
                    }
                }
                "personal" -> {
                    item { ComposableSingletonsPersonalControlsUiKt.dailyLimitSection() }
                    item { ComposableSingletonsPersonalControlsUiKt.breakReminderSection() }
                    item {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            ToggleRow("Quiet hours", "No notification banners between these hours.", TimeLimits.quietOn, TimeLimits::chooseQuiet)
                            if (TimeLimits.quietOn) {
                                Title("From", "")
                                // The hours 0 to 23, as minutes from midnight, so hour 13 is 780.
                                Choices((0 until 24).map { it * 60 to QuietHours.label(it * 60) }, TimeLimits.quietFrom, TimeLimits::chooseQuietFrom)
                                Title("To", "")
                                Choices((0 until 24).map { it * 60 to QuietHours.label(it * 60) }, TimeLimits.quietTo, TimeLimits::chooseQuietTo)
                            }
                        }
                    }
                    item { ComposableSingletonsPersonalControlsUiKt.hideOffensiveCommentsToggle() }
                    item { HiddenWordsSection() }
                    item { ComposableSingletonsPersonalControlsUiKt.hideLikeCountsToggle() }
                    item(content = ComposableSingletonsPersonalControlsUiKt.watchHistorySection)
                }
                "tags" -> item { TagRulesSettings(profiles) }
                "privacy" -> {
                    item {
                        // Loads my profile on entry. The toggle appears once the profile is there.
                        LaunchedEffect(Unit) { profiles.load("me") }
                        profiles.state("me").profile?.let { me ->
                            ToggleRow("Hide like counts on my posts", "Others see your posts without how many liked them.", me.hideLikeCounts) { profiles.setHideLikeCounts(me, it) }
                        }
                    }
                    item { BlockedAccounts(profiles) }
                }
                "myuni-lock" -> item { MyUniLockSettings(viewModel()) }
                "devices" -> item { phone?.let { YourDevicesSection(it) } }
                "camera" -> item { CameraCapabilitiesSection() }
                "about" -> {
                    item { phone?.let { AboutSection(it) } }
                    item { OpenSourceLicencesSection() }
                }
                "account" -> {
                    item(content = ecosystemCardSecondItemLambda)
                    item { YourAccountSection(signOut) }
                }
            }
        }
    }
}

/** Explore: a search bar, trending tags and the ranked grid of posts from Feed and Flow. */
@Composable
private fun ExplorePage(social: SocialViewModel, profiles: ProfileViewModel, openSearch: () -> Unit) {
    val tokens = Momentum.tokens
    LaunchedEffect(Unit) { social.loadExplore(); social.loadTrending() }
    val grid = social.exploreGrid
    val openTag = LocalOpenHashtag.current
    // Three fixed columns. The search bar, trending, spinner and error rows each span the full
    // line.
    LazyVerticalGrid(
        GridCells.Fixed(3),
        Modifier.fillMaxSize().background(tokens.bg).windowInsetsPadding(WindowInsets.statusBars),
        contentPadding = PaddingValues(bottom = LocalIslandClearance.current + 16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                Modifier
                    .padding(Geometry.gutter, 8.dp)
                    .fillMaxWidth()
                    .heightIn(min = Geometry.touch)
                    .background(tokens.surface, CircleShape)
                    .clickable(onClickLabel = tr("Search"), onClick = openSearch)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoleIcon("search", null, tint = tokens.muted)
                Spacer(Modifier.width(12.dp))
                Text(tr("Search"), color = tokens.muted, style = MaterialTheme.typography.bodyLarge)
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) { TrendingSection(social, openTag) }
        // grid is null until loaded, which gives no tiles and a spinner below. orEmpty keeps the
        // count and keys valid while it is null.
        items(grid.orEmpty().size, key = { grid.orEmpty()[it].id }) { i ->
            val post = grid.orEmpty()[i]
            // Opening a post also passes a callback that sets the profile viewer to that key at
            // position 0.
            PostTile(post, social) { social.openActivityPost(post, false) { key -> profiles.viewing = key to 0 } }
        }
        if (grid == null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = tokens.selected) }
            }
        }
        // A load error shows as a muted row below whatever tiles are already there.
        social.exploreError?.let { error ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(error, Modifier.padding(Geometry.gutter), color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The inbox's You tab: who is signed in, with their profile, settings and sign-out. */
@Composable
private fun YouPage(account: Account, openProfile: () -> Unit, openSettings: () -> Unit, askSignOut: () -> Unit) {
    val tokens = Momentum.tokens
    LazyColumn(
        Modifier.fillMaxSize().background(tokens.bg).windowInsetsPadding(WindowInsets.statusBars),
        contentPadding = PaddingValues(Geometry.gutter, 16.dp, Geometry.gutter, 24.dp + LocalIslandClearance.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The signed-in name over the account's edition label.
                Text(account.name, color = tokens.text, style = MaterialTheme.typography.headlineSmall)
                Text(tr(account.editionLabel), color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        item(content = ecosystemCardFirstItemLambda)
        item {
            LinkCard(
                listOf(
                    SettingsLink(tr("Your profile"), "profile", onClick = openProfile),
                    SettingsLink(tr("Settings"), "settings", onClick = openSettings),
                    SettingsLink(tr("Sign out"), "logout", onClick = askSignOut),
                ),
            )
        }
    }
}

/** A card of settings links, one row each. */
@Composable
private fun LinkCard(links: List<SettingsLink>) {
    val tokens = Momentum.tokens
    Group {
        Column {
            // Each link is a full-width tap target at least Geometry.rowSingle high. The value on
            // the right shows only when set.
            links.forEach { link ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = Geometry.rowSingle)
                        .clickable(onClick = link.onClick)
                        .padding(horizontal = Geometry.gutter),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoleIcon(link.icon, null, tint = tokens.text)
                    Spacer(Modifier.width(14.dp))
                    Text(link.label, Modifier.weight(1f), color = tokens.text, style = MaterialTheme.typography.bodyLarge)
                    link.value?.let { Text(it, color = tokens.muted, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }
    }
}
