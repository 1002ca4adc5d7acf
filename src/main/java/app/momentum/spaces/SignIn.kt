/*
 * Draws the signed-out sign-in form, a service status row, and a separate reconnect screen.
 * SignInScreen reads SessionState.SignedOut and several AccountViewModel properties (error,
 * signingIn, cancelling, device()), and sends user actions back through signIn,
 * signInWithFingerprint, cancelDeletion, clearError and retryService. Before drawing the form, it
 * hands any pending activation link to an ActivationViewModel, and it shows ActivationScreen in
 * place of the form while that flow is open. The typed ID and password stay in local Compose
 * state, and the password is blanked after a successful sign-in or deletion cancel. ServiceStatus
 * turns the three-valued state.modern into a coloured dot and a label, and ReconnectScreen only
 * reports its two buttons through callbacks.
 */
package app.momentum.spaces

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.momentum.account.MomentumIdRules
import app.momentum.account.SessionState
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.MomentumWordmark
import app.momentum.design.MotionSpecs
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import java.util.Locale

/** Sign in with an existing Momentum ID and password. Also links to the ID
 *  website and lets a pending account deletion be cancelled. */
@Composable
fun SignInScreen(state: SessionState.SignedOut, vm: AccountViewModel) {
    // Design tokens that supply every colour on this screen; the fields, buttons and banners all
    // read from this one object.
    val tokens = Momentum.tokens
    val uriHandler = LocalUriHandler.current
    val focus = LocalFocusManager.current
    // Used only by the fingerprint sign-in call, which receives it as its argument.
    val context = LocalContext.current

    // `vm.error` in the key re-reads the remembered device record whenever
    // a sign-in attempt changes the error.
    val biometricDevice = remember(state, vm.error) { vm.device() }
    // Prefills the ID with the remembered device's active ID, so a returning user meets the
    // fingerprint offer straight away; with no remembered device the field starts empty.
    // rememberSaveable uses this initial value only on first composition, so a later change to
    // biometricDevice never overwrites what the user typed.
    var rawId by rememberSaveable { mutableStateOf(biometricDevice?.activeId ?: "") }
    // Held with plain remember, not rememberSaveable, so the password is kept out of saved
    // instance state and is lost when the screen is recreated.
    var password by remember { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    var showCancelDeletion by rememberSaveable { mutableStateOf(false) }
    // Holds the message returned by the last cancelDeletion callback; null hides the note. Like
    // the password, it is not saveable.
    var deletionNote by remember { mutableStateOf<String?>(null) }

    // modern must be exactly true: null (still checking) and false (unavailable) both disable
    // submit. The ID only has to be non-blank, but the password only has to be non-empty, so "  "
    // is accepted as a password while "  " as an ID is not. The !signingIn term blocks a second
    // submit while one is in flight.
    val canSubmit = state.modern == true && rawId.isNotBlank()
        && password.isNotEmpty() && !vm.signingIn

    // Hand an activation link that is still pending to the activation flow.
    val activation = viewModel<ActivationViewModel>()
    // Re-runs whenever ActivationLinks.pending changes. Setting it to null after start consumes
    // the link so it is handed over only once; the null value re-keys the effect, but the let body
    // then skips.
    LaunchedEffect(ActivationLinks.pending) {
        ActivationLinks.pending?.let {
            activation.start(it)
            ActivationLinks.pending = null
        }
    }
    // The early return replaces the entire form with the activation flow. It sits after the
    // remember calls and the effect above so those keep running in the same order on every
    // composition.
    if (activation.open) {
        ActivationScreen(activation, vm.repository)
        return
    }

    // Full-screen background, with the content column pinned to the top centre so it stays centred
    // on wide screens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width is capped at 480dp. Status bar, navigation bar and keyboard insets are applied
        // before verticalScroll, so the scrolling viewport sits inside them and the fields can
        // scroll clear of the keyboard.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MomentumWordmark(36.dp)
            Text(
                tr("Momentum Spaces · {0}", "Part of the Momentum ecosystem"),
                style = MaterialTheme.typography.bodyMedium,
                color = tokens.muted,
            )
            // Marked as a heading so screen-reader users can jump straight to the screen title.
            Text(
                tr("Sign in to Spaces"),
                style = MaterialTheme.typography.headlineMedium,
                color = tokens.text,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                tr(
                    "Use your existing Momentum ID and password — the same account as Momentum, Watch and the ID website.",
                ),
                style = MaterialTheme.typography.bodyLarge,
                color = tokens.muted,
            )

            // The notice banner animates in while state.notice is non-null. orEmpty keeps the Text
            // valid during the exit animation, when notice has already become null.
            AnimatedVisibility(
                visible = state.notice != null,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                // A polite live region announces the notice once the reader is idle, without
                // cutting off current speech.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = tokens.raised,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                ) {
                    Text(
                        state.notice.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = tokens.text,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }

            // A website approval waiting for this phone; the ID must sign in
            // here first.
            if (ApproveLink.code != null) {
                // Appears and disappears without animation, unlike the notice above, whenever
                // ApproveLink.code is set or cleared.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = tokens.raised,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                ) {
                    Text(
                        tr(
                            "A website is waiting for you to approve a sign-in. Sign in here first, and Spaces will show it next.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = tokens.text,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }

            // The button's enabled state is stricter than its visibility. It also needs the
            // service ready (modern == true) and no sign-in in flight. The ID test compares the
            // canonical form of the typed ID against the device's active ID; biometricDevice is
            // smart-cast to non-null after the first check.
            val canFingerprint = biometricDevice != null && state.modern == true
                && !vm.signingIn
                && MomentumIdRules.canonical(rawId) == biometricDevice.activeId
            // Shown once the typed ID is exactly the remembered account —
            // the password stays available below either way.
            val offerBiometric = biometricDevice != null
                && MomentumIdRules.canonical(rawId) == biometricDevice.activeId
            // Visibility follows offerBiometric rather than canFingerprint. While the service is
            // still being checked, or a sign-in is running, the button stays on screen but
            // disabled instead of collapsing.
            AnimatedVisibility(
                visible = offerBiometric,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Focus is cleared first so the soft keyboard is dismissed before the
                    // fingerprint sign-in starts.
                    Button(
                        onClick = {
                            focus.clearFocus()
                            vm.signInWithFingerprint(context)
                        },
                        enabled = canFingerprint,
                        shape = RoundedCornerShape(28.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = Geometry.primaryAction),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tokens.action,
                            contentColor = tokens.onAction,
                            disabledContainerColor = tokens.raised,
                            disabledContentColor = tokens.muted,
                        ),
                    ) {
                        // The tint is set explicitly and mirrors the button's onAction and muted
                        // content colours, so the icon greys out together with the label when
                        // disabled.
                        RoleIcon(
                            "key",
                            null,
                            tint = if (canFingerprint) tokens.onAction else tokens.muted,
                            size = 20.dp,
                        )
                        Spacer(Modifier.size(12.dp))
                        Text(
                            tr("Sign in with fingerprint"),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Text(
                        tr(
                            "Your fingerprint, face or screen lock is checked by this phone and never leaves it. Or use your password below.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.muted,
                    )
                }
            }

            // One colour set shared by the ID and password fields, so both have the same focus and
            // border styling.
            val fieldColors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = tokens.surface,
                unfocusedContainerColor = tokens.surface,
                cursorColor = tokens.selected,
                focusedBorderColor = tokens.selected,
                unfocusedBorderColor = tokens.border,
                focusedLabelColor = tokens.selected,
            )

            // Input is uppercased with Locale.ROOT, so the result does not depend on the device
            // language, and then truncated to 48 characters; pasting 60 characters keeps the first
            // 48. clearError removes a stale error as soon as the user edits, and because vm.error
            // is a key of biometricDevice's remember, that also re-reads the device record. The
            // Username content type lets autofill pair this field with the password.
            OutlinedTextField(
                value = rawId,
                onValueChange = {
                    rawId = it.uppercase(Locale.ROOT).take(48)
                    vm.clearError()
                },
                label = { Text(tr("Momentum ID")) },
                placeholder = { Text(tr("Your Momentum ID")) },
                singleLine = true,
                shape = RoundedCornerShape(Geometry.input),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next,
                ),
                colors = fieldColors,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .semantics { contentType = ContentType.Username },
            )

            // Editing the password clears any shown error, just as the ID field does. The stored
            // value is exactly what was typed; nothing is trimmed or transformed.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    vm.clearError()
                },
                label = { Text(tr("Password")) },
                trailingIcon = {
                    TextButton(
                        onClick = { showPassword = !showPassword },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        // The trailing button toggles showPassword, which switches the visual
                        // transformation below.
                        Text(
                            tr(if (showPassword) "Hide" else "Show"),
                            color = tokens.selected,
                        )
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(Geometry.input),
                visualTransformation = if (showPassword) {
                    VisualTransformation.None
                } else {
                    // Masks only what is drawn; the password value itself is unchanged.
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    if (canSubmit) {
                        // The keyboard's Done action repeats the button's guarded submit. The
                        // canSubmit check is needed here because an IME action fires even while
                        // the Sign in button is disabled.
                        focus.clearFocus()
                        // Only a successful sign-in blanks the password; after a failure it is
                        // kept so the user can correct the ID and retry.
                        vm.signIn(rawId, password) { ok ->
                            if (ok) password = ""
                        }
                    }
                }),
                colors = fieldColors,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .semantics { contentType = ContentType.Password },
            )

            // Shows the view model's error. The assertive live region interrupts current speech so
            // a failed sign-in is announced at once, and orEmpty covers the exit animation once
            // the error has been cleared.
            AnimatedVisibility(
                visible = vm.error != null,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                Text(
                    vm.error.orEmpty(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = tokens.error,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
                )
            }

            // Shared with the Sign in button so its pressed state can drive both the scale and the
            // corner radius below.
            val interactionSource = remember { MutableInteractionSource() }
            val pressed by interactionSource.collectIsPressedAsState()
            // Animates toward 0.97 while the button is held and back to 1 on release, using the
            // design system's fast spatial spec.
            val buttonScale by animateFloatAsState(
                targetValue = if (pressed) 0.97f else 1f,
                animationSpec = MotionSpecs.fastSpatial(),
                label = "signInPress",
            )
            // onClick re-checks canSubmit even though enabled uses the same value, so a click
            // delivered while the state is changing cannot submit. The corner radius tightens from
            // 28dp to 18dp while pressed.
            Button(
                onClick = {
                    if (canSubmit) {
                        focus.clearFocus()
                        vm.signIn(rawId, password) { ok ->
                            if (ok) password = ""
                        }
                    }
                },
                enabled = canSubmit,
                shape = RoundedCornerShape(if (pressed) 18.dp else 28.dp),
                interactionSource = interactionSource,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Geometry.primaryAction)
                    .graphicsLayer {
                        // Scaling in graphicsLayer changes only how the button is drawn, not its
                        // measured size, so the press effect never shifts the neighbouring
                        // content.
                        scaleX = buttonScale
                        scaleY = buttonScale
                    },
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.action,
                    contentColor = tokens.onAction,
                    disabledContainerColor = tokens.raised,
                    disabledContentColor = tokens.muted,
                ),
            ) {
                // The spinner shows while signingIn is true; canSubmit is false during that time,
                // so the button is also disabled.
                if (vm.signingIn) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = tokens.onAction,
                    )
                    Spacer(Modifier.size(12.dp))
                    Text(tr("Signing in…"), style = MaterialTheme.typography.labelLarge)
                } else {
                    Text(
                        tr("Sign in"),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // Entry to ID activation, shown only when the release gate allows it.
            if (ReleaseGates.activation) {
                // Clears any sign-in error, then calls activation.start() with no link. This is
                // the same view model that handles pending links above, so its open flag decides
                // whether the early return takes over the screen.
                ActivationEntry(onClick = {
                    vm.clearError()
                    activation.start()
                })
            }

            // Links that leave the app or toggle the deletion panel; each button is at least 48dp
            // tall, giving comfortable touch targets.
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // Opens the registration URL from BuildConfig through the platform URI handler,
                // outside the app.
                TextButton(
                    onClick = {
                        uriHandler.openUri(BuildConfig.ID_REGISTRATION_URL)
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(
                        tr("New to Momentum? Create your Momentum ID"),
                        color = tokens.selected,
                    )
                }
                TextButton(
                    onClick = {
                        uriHandler.openUri(BuildConfig.ID_ACCOUNT_URL)
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(
                        tr("Forgot password or manage your ID"),
                        color = tokens.selected,
                    )
                }

                // Toggling the panel also clears deletionNote, so the result of an earlier attempt
                // is gone when the panel is reopened.
                TextButton(
                    onClick = {
                        showCancelDeletion = !showCancelDeletion
                        deletionNote = null
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(
                        tr("Cancel account deletion"),
                        color = tokens.selected,
                    )
                }
            }

            // The deletion panel reuses the ID and password typed above; it has no inputs of its
            // own.
            AnimatedVisibility(
                visible = showCancelDeletion,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = tokens.raised,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            tr(
                                "Asked to delete your account and changed your mind? Enter your Momentum ID and password above, then cancel the deletion. It works until the grace period ends.",
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = tokens.text,
                        )
                        // Same conditions as canSubmit, plus !cancelling. A cancel request and a
                        // sign-in therefore each block the other from starting.
                        val canCancel = state.modern == true && rawId.isNotBlank()
                            && password.isNotEmpty() && !vm.cancelling && !vm.signingIn
                        // The callback always stores the returned message, success or failure, and
                        // blanks the password only when ok is true.
                        Button(
                            onClick = {
                                focus.clearFocus()
                                vm.cancelDeletion(rawId, password) { ok, message ->
                                    deletionNote = message
                                    if (ok) password = ""
                                }
                            },
                            enabled = canCancel,
                            shape = RoundedCornerShape(28.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = tokens.action,
                                contentColor = tokens.onAction,
                                disabledContainerColor = tokens.surface,
                                disabledContentColor = tokens.muted,
                            ),
                        ) {
                            // The label switches to a progress wording while the cancel request is
                            // running.
                            Text(
                                tr(
                                    if (vm.cancelling) "Checking…" else "Cancel deletion",
                                ),
                            )
                        }
                        // The note is announced politely whenever a new message arrives, and
                        // disappears when deletionNote is null.
                        if (deletionNote != null) {
                            Text(
                                deletionNote.orEmpty(),
                                style = MaterialTheme.typography.bodyMedium,
                                color = tokens.text,
                                modifier = Modifier.semantics {
                                    liveRegion = LiveRegionMode.Polite
                                },
                            )
                        }
                    }
                }
            }

            Text(
                tr(
                    "Creating an ID and resetting a password happen on the Momentum ID website. Spaces never creates a separate account.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted,
            )

            // The status row sits at the bottom of the form, and its retry action goes straight to
            // vm.retryService.
            ServiceStatus(state, onRetry = { vm.retryService() })
        }
    }
}

/**
 * Turns state.modern into a status line. null gives a muted dot with "Checking Momentum…", true
 * gives a success dot with "Ready to sign in", and false gives an error dot with
 * unavailableReason, or a fixed fallback when that is null. A Try again button appears only in the
 * false case, and the row merges its children into one polite live region, so a status change is
 * read as a single announcement.
 */
@Composable
private fun ServiceStatus(state: SessionState.SignedOut, onRetry: () -> Unit) {
    val tokens = Momentum.tokens
    // Kotlin destructures the Pair built by `to` into the dot colour and the label text.
    val (color, label) = when (state.modern) {
        null -> tokens.muted to "Checking Momentum…"
        true -> tokens.success to "Ready to sign in"
        false -> tokens.error to (state.unavailableReason ?: "Momentum is unavailable.")
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
    ) {
        // A 10dp filled circle; its colour alone carries the state visually, and the label beside
        // it carries it for screen readers.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.size(10.dp))
        // weight(1f) lets the label take the remaining width, so a long unavailable reason wraps
        // instead of pushing the Try again button off the row.
        Text(
            tr(label),
            style = MaterialTheme.typography.bodyMedium,
            color = tokens.text,
            modifier = Modifier.weight(1f),
        )
        if (state.modern == false) {
            TextButton(onClick = onRetry, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(tr("Try again"), color = tokens.selected)
            }
        }
    }
}

/**
 * Shown when the user is still signed in but the service cannot be reached. It displays the given
 * message, and reports the two choices only through onRetry and onUseAnother; it holds no state of
 * its own.
 */
@Composable
fun ReconnectScreen(message: String, onRetry: () -> Unit, onUseAnother: () -> Unit) {
    val tokens = Momentum.tokens
    // Unlike the sign-in form, the insets sit on the outer Box and the column is centred
    // vertically. There is no scrolling or keyboard padding, since this screen has no text fields.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .padding(24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MomentumWordmark(36.dp)
            Text(
                tr("Can't reach Momentum"),
                style = MaterialTheme.typography.headlineMedium,
                color = tokens.text,
                modifier = Modifier.semantics { heading() },
            )
            // The caller's message is shown in a polite live region, so a changed message is
            // announced when it appears.
            Text(
                tr(message),
                style = MaterialTheme.typography.bodyLarge,
                color = tokens.muted,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            Text(
                tr("You're still signed in on this phone. Try again when you're back online."),
                style = MaterialTheme.typography.bodyMedium,
                color = tokens.muted,
            )
            // Only enabled colours are given because the button is never disabled; every tap is
            // passed to onRetry.
            Button(
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Geometry.primaryAction),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.action,
                    contentColor = tokens.onAction,
                ),
            ) {
                Text(tr("Try again"), style = MaterialTheme.typography.labelLarge)
            }
            // The label says "Sign out on this phone", but this screen only calls onUseAnother;
            // what happens next is up to the caller.
            TextButton(onClick = onUseAnother, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(tr("Sign out on this phone"), color = tokens.selected)
            }
        }
    }
}
