/*
 * Decides what the Activity shows from the AccountViewModel's session state: a spinner while
 * starting, the sign-in screen, a reconnect screen, or the signed-in workspace. The theme comes
 * from SwitcherSettings. Launch intents (notification taps, widget modes, approve codes,
 * activation links and ACTION_VIEW files) are read in onCreate on a fresh start and again in
 * onNewIntent. Opened files pass through the observable openedFile state, which SignedInContent
 * turns into a Tools import. In SignedInContent, per-account setup is keyed on the user id, and
 * feature ViewModels reach SpacesShell and the overlay hosts through composition locals. Some of
 * those locals are gated by Edition or ReleaseGates. The sign-out lambda clears the device-side
 * state before handing off to the account view model.
 */
package app.momentum.spaces

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.momentum.account.AccountSignals
import app.momentum.account.OrgDirectory
import app.momentum.account.Post
import app.momentum.account.SessionState
import app.momentum.account.WatchVideo
import app.momentum.design.Lang
import app.momentum.design.Momentum
import app.momentum.design.MomentumTheme
import app.momentum.design.tr

/**
 * The Spaces app's main Activity: shows the sign-in screen when there is no current
 * Account and the workspace when there is one, both drawn inside the shared Momentum
 * theme. It draws edge-to-edge.
 */
private const val THEME_DARK = "dark"

class MainActivity() : ComponentActivity() {
    // Picture-in-picture control broadcasts.
    private val pipReceiver =
        object : BroadcastReceiver() {
            // Every broadcast matching the filter registered in onCreate is passed straight to
            // Pip.onAction. RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                Pip.onAction(intent)
            }
        }

    // A file opened with Spaces from another app, handed on by OpenFileActivity for Tools to import.
    private var openedFile by mutableStateOf<Uri?>(null)

    override fun onCreate(
        savedInstanceState: Bundle?,
    ): Unit {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Resolve the language before any label renders.
        Lang.init(this)
        // Route the account module's texts through the app's translations.
        AccountSignals.words = { key, args -> tr(key, *args) }
        // Build the notification channels up front, and read where a notification tap landed us.
        SpacesNotifications.channels(this)
        SpacesNotifications.accept(intent)
        // A widget tap names a mode to open; read it only on a fresh start.
        if (savedInstanceState == null) {
            ModesWidget.modeFrom(intent)?.let { mode -> ModesWidget.setPending(mode) }
        }
        // Pick up a code passed in the `approve` extra.
        if (savedInstanceState == null) {
            intent?.getStringExtra(APPROVE)?.let(ApproveLink::setCode)
        }
        // Hand an activation link over to be handled.
        if (savedInstanceState == null) {
            ActivateLinkActivity.take(intent)
        }
        // Reading only when savedInstanceState is null means a configuration change, which brings
        // back the same launch intent, cannot import the same file a second time.
        if (savedInstanceState == null) {
            // Only ACTION_VIEW intents that carry a data Uri set openedFile. A launcher start, or
            // a view intent with no data, leaves it null and nothing is imported.
            intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.let { openedFile = it }
        }
        // Track foreground for notifications, and refresh the widget on every hide.
        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    SpacesNotifications.foreground = true
                    SpacesNotifications.opened(this)
                }
                if (event == Lifecycle.Event.ON_STOP) {
                    SpacesNotifications.foreground = false
                    // signOut clears SessionVaultPresent.signedIn first, so stopping the Activity
                    // after a sign-out schedules nothing through soon.
                    if (SessionVaultPresent.signedIn) {
                        SpacesNotifications.soon(this)
                    }
                    ModesWidget.refresh(this)
                }
            },
        )
        // Listen for picture-in-picture control broadcasts while the Activity is alive.
        ContextCompat.registerReceiver(
            this,
            pipReceiver,
            IntentFilter("app.momentum.spaces.PIP"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        setContent {
            // Built once for the composition and read on each recomposition to pick the theme and
            // reduce-motion flag.
            val settings = remember { SwitcherSettings(applicationContext) }
            val dark =
                when (settings.theme) {
                    // "dark" forces dark, "light" forces light, and any other value, including an
                    // unset one, follows the system setting.
                    THEME_DARK -> true
                    "light" -> false
                    else -> isSystemInDarkTheme()
                }
            // Keep the system bar icons readable on the chosen theme.
            LaunchedEffect(dark) {
                // A true flag asks for dark status bar icons, so a light theme (dark = false) gets
                // dark icons. The effect is keyed on dark, so it runs again whenever the theme or
                // system mode changes.
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark
            }
            MomentumTheme(dark, settings.reduceMotion) {
                AppContent(activity = this@MainActivity, settings = settings)
            }
        }
    }

    /**
     * Switches on session state with a cross-fade. Retry and forget on the reconnect screen go
     * straight to the account view model.
     */
    @Composable
    private fun AppContent(
        activity: MainActivity,
        settings: SwitcherSettings,
    ) {
        // viewModel() here is scoped to the Activity, so the same AccountViewModel survives
        // recomposition and configuration changes.
        val accountViewModel: AccountViewModel = viewModel()
        val session by accountViewModel.state.collectAsStateWithLifecycle()
        // contentKey is the state's class, so the transition plays only when the kind of state
        // changes. For example, one SignedOut followed by another with a different payload swaps
        // content without replaying the fade.
        AnimatedContent(
            targetState = session,
            transitionSpec = { (fadeIn() + scaleIn(initialScale = 0.97f)) togetherWith fadeOut() },
            contentKey = { it::class },
            label = "session",
        ) { current ->
            when (current) {
                SessionState.Starting -> {
                    Box(Modifier.fillMaxSize().background(Momentum.tokens.bg), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Momentum.tokens.selected)
                    }
                }
                is SessionState.SignedIn -> SignedInContent(activity, accountViewModel, settings, current)
                is SessionState.SignedOut -> {
                    // Both effects are keyed on Unit, so they run once each time the SignedOut
                    // branch enters composition, not on every recomposition.
                    LaunchedEffect(Unit) { SpacesNotifications.cancel(activity) }
                    LaunchedEffect(Unit) { ModesWidget.refresh(activity) }
                    SignInScreen(current, accountViewModel)
                }
                is SessionState.Unreachable ->
                    ReconnectScreen(
                        current.message,
                        { accountViewModel.retrySession() },
                        { accountViewModel.forgetSavedSession() },
                    )
            }
        }
    }

    /**
     * Composes the workspace for one signed-in account. Every per-account effect is keyed on
     * userId, so signing in as someone else restarts them.
     */
    @Composable
    private fun SignedInContent(
        activity: MainActivity,
        accountViewModel: AccountViewModel,
        settings: SwitcherSettings,
        current: SessionState.SignedIn,
    ) {
        // Each ViewModel is Activity-scoped, so the same instances come back after a sign-out and
        // a new sign-in. The account-specific setup happens in the userId-keyed effects below.
        val inbox: InboxViewModel = viewModel()
        val social: SocialViewModel = viewModel()
        val modes: ModesViewModel = viewModel()
        val watch: WatchViewModel = viewModel()
        val maps: MapsViewModel = viewModel()
        val ride: RideViewModel = viewModel()
        val profile: ProfileViewModel = viewModel()
        val upi: UpiViewModel = viewModel()
        val calls: CallsViewModel = viewModel()
        val ads: AdsViewModel = viewModel()
        val workspace: WorkspaceViewModel = viewModel()
        val connect: ConnectViewModel = viewModel()
        val security: SecurityViewModel = viewModel()
        val phone: PhoneViewModel = viewModel()
        val filePreview: FilePreviewViewModel = viewModel()
        val tools: ToolsViewModel = viewModel()
        // Until 18, Momentum is My Uni only: set before the shell reads its modes.
        ModeAccess.minor = current.account.ageGroup == "minor"

        LaunchedEffect(current.account.userId) { filePreview.bind(current.account.userId) }
        // A file handed over from another app opens in Tools.
        LaunchedEffect(openedFile) {
            // Setting openedFile back to null changes the effect's key. The rerun then finds null
            // and does nothing, so the file is imported exactly once.
            openedFile?.let { uri -> tools.open(); tools.importUri(uri); openedFile = null }
        }
        // Reassigned on each recomposition. The lambda reads social.token at call time, so it
        // always sees the current token.
        filePreview.token = { social.token }

        // The result callback is empty, so granting or refusing the permission changes nothing
        // here.
        val notifyPermission =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
        // The state holder is kept separately from the delegate so NotifyAskCheck can set it from
        // inside the effect.
        val askNotifyState = remember { mutableStateOf(false) }
        var askNotify by askNotifyState
        // Offer the notification prompt once, after the welcome, when the permission is still missing.
        LaunchedEffect(Unit) { NotifyAskCheck(activity, current, askNotifyState).run() }
        if (askNotify) {
            NotifyAskDialog(
                {
                    // Confirm closes the dialog before launching the system prompt. Dismiss only
                    // closes it.
                    askNotify = false
                    notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                { askNotify = false },
            )
        }

        // Start every feature on the signed-in account.
        LaunchedEffect(current.account.userId) {
            // Keyed on userId only, so recompositions do not rebind the features. The widget is
            // refreshed after binding so it reflects the new account.
            bindSignedIn(
                inbox, accountViewModel, current, social, modes, watch, maps, ride, profile, upi, calls,
                activity, ads, workspace, connect, security, phone,
            )
            ModesWidget.refresh(activity)
        }

        val screenLifecycle = LocalLifecycleOwner.current.lifecycle
        LaunchedEffect(current.account.userId) {
            // The block runs each time the Activity reaches STARTED and is cancelled when it
            // stops. Every return to the foreground quietly refreshes activity and force-reloads
            // the own profile "me".
            screenLifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                social.refreshActivity(quiet = true)
                profile.load("me", force = true)
            }
        }
        LaunchedEffect(current.account.userId, "calls") {
            // calls.listen runs only while started. It is cancelled on stop and restarted on the
            // next start or account change.
            screenLifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { calls.listen() }
        }

        // Signs out and clears everything kept for this account on the device.
        val signOut: (String?) -> Unit = { reason ->
            SessionVaultPresent.signedIn = false
            SpacesNotificationsSignedOut(activity).run()
            ModesWidgetSignedOut(activity).run()
            MyUniLockViewModel.forget(activity, current.account.userId)
            IdCardStore.forget(activity, current.account.userId)
            SafetyNotices.clear()
            accountViewModel.signOut(reason)
        }

        // When AccountSignals marks a reset as required, PasswordResetScreen is drawn last in the
        // Box, above everything else, and is given signOut.
        val resetRequired by AccountSignals.resetRequired.collectAsStateWithLifecycle()
        // Children draw in order, so the shell sits at the bottom, the hosts layer above it, and
        // the welcome and reset screens cover all of them.
        Box(Modifier.fillMaxSize()) {
            // Keyed on the three Activity-scoped ViewModels, which stay the same instances, so the
            // card callbacks are built once for the composition.
            val shareCards =
                remember(social, watch, profile) {
                    ShareCards(
                        social,
                        watch,
                        { id -> profile.peek(id) },
                        { p: Post ->
                            social.closeReplies()
                            // Opening a post from a share card first closes replies. The callback
                            // from openActivityPost sets profile.viewing to the pair (k, 0).
                            social.openActivityPost(p, false) { k -> profile.viewing = k to 0 }
                        },
                        { v: WatchVideo ->
                            social.closeReplies()
                            // A shared video clears the profile overlay and stack, then asks the
                            // shell for the watch mode before playing, so the video shows in Watch
                            // instead of behind a profile.
                            profile.closeViewing()
                            profile.stack.clear()
                            social.openModeRequest = "watch"
                            watch.play(v)
                        },
                        { id: String ->
                            social.closeReplies()
                            profile.open(id)
                        },
                    )
                }
            // Gated features are provided as null when their edition or release gate is off, so
            // consumers must handle a missing ViewModel.
            CompositionLocalProvider(
                LocalOpenProfile provides { id: String ->
                    social.closeReplies()
                    // Ids already recorded in OrgDirectory.seen open as organizations, and all
                    // other ids open as user profiles.
                    if (OrgDirectory.seen.containsKey(id)) {
                        social.openOrganization(id)
                    } else {
                        profile.open(id)
                    }
                },
                LocalOpenMention provides { u: String ->
                    social.closeReplies()
                    profile.openUsername(u)
                },
                LocalOpenHashtag provides { tag: String ->
                    social.closeReplies()
                    profile.openHashtag(tag)
                },
                LocalKnownPhoto provides { id: String -> profile.knownPhoto(id) ?: OrgDirectory.seen[id]?.logo },
                LocalAds provides (if (Edition.demos) ads else null),
                LocalUpi provides (if (Edition.demos) upi else null),
                LocalWorkspace provides (if (Edition.allows("workspace")) workspace else null),
                LocalConnect provides (if (Edition.allows("connect")) connect else null),
                LocalWatch provides watch,
                LocalSecurity provides security,
                LocalPhone provides (if (ReleaseGates.devices) phone else null),
                LocalSocialForSettings provides social,
                LocalFilePreview provides (if (ReleaseGates.preview) filePreview else null),
                LocalShareCards provides shareCards,
            ) {
                // Every sign-out path passes SignOutNotice.take() as the reason, reading it at the
                // moment of sign-out.
                SpacesShell(
                    current.account,
                    inbox,
                    social,
                    modes,
                    watch,
                    maps,
                    ride,
                    profile,
                    settings,
                    { signOut(SignOutNotice.take()) },
                )
            }
            // The hosts below are overlays stacked over the shell, each drawing only when its
            // ViewModel has something to show.
            SafetyNoticesLoader(social, current.account.userId)
            SafetyNoticeBanner(Modifier.align(Alignment.TopCenter))
            SafetyNoticesHost(social)
            ReportMessageHost(social)
            UpiFlowHost(upi, social, true)
            SocialNotice(social, Modifier.align(Alignment.TopCenter))
            FeedbackHost(social)
            KeysStayHomeHost(security)
            // An activation link arriving while an account is signed in leads to the same sign-out
            // path.
            ActivationLinkWhileSignedIn(current.account.name) { signOut(SignOutNotice.take()) }
            if (ReleaseGates.devices) {
                UpdateHost(phone) { signOut(SignOutNotice.take()) }
            }
            if (ReleaseGates.preview) {
                FilePreviewHost(filePreview, tools)
            }
            // Keyed on userId, so a different account rereads its own stored flag. The welcome
            // callback only flips this local state.
            var welcomeDone by remember(current.account.userId) {
                mutableStateOf(InterestPrefs.welcomeDone(activity, current.account.userId))
            }
            if (!welcomeDone) {
                WelcomeScreen(current.account, social, settings.style.joystick) { welcomeDone = true }
            }
            if (resetRequired) {
                PasswordResetScreen(social, signOut)
            }
        }
    }

    /**
     * Repeats the onCreate intent handling without the savedInstanceState guard, since each new
     * intent is a fresh delivery.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        SpacesNotifications.accept(intent)
        ModesWidget.modeFrom(intent)?.let { mode -> ModesWidget.setPending(mode) }
        intent.getStringExtra(APPROVE)?.let(ApproveLink::setCode)
        ActivateLinkActivity.take(intent)
        // While signed in, a new openedFile changes the key of the import effect in
        // SignedInContent, so the file is imported right away.
        intent.takeIf { it.action == Intent.ACTION_VIEW }?.data?.let { openedFile = it }
    }

    // Below API 31 the Activity enters picture-in-picture itself when the user leaves.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // From API 31 the Activity does not enter picture-in-picture here. Below it, both
        // Pip.eligible and Pip.playing must hold.
        if (Build.VERSION.SDK_INT < 31 && Pip.eligible && Pip.playing) {
            Pip.enter(this)
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Pip.active = isInPictureInPictureMode
        // While in picture-in-picture the app counts as not in the foreground for notifications.
        SpacesNotifications.foreground = !isInPictureInPictureMode
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. runCatching lets onDestroy continue to super either way.
        runCatching { unregisterReceiver(pipReceiver) }
        super.onDestroy()
    }

    companion object {
        /**
         * The extra key read by both onCreate and onNewIntent. As a const in the companion it can
         * be used outside the class.
         */
        const val APPROVE = "approve"
    }
}
