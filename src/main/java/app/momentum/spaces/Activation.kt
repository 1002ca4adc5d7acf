/*
 * Renders the college account-activation flow in Compose and the controls around it.
 * ActivationScreen reads and writes the fields of ActivationViewModel directly. Its `step` value
 * picks between an ID-and-code form, filled by typing or by a QR scan that reports back through
 * vm.scanned, and a set-password form that hands the password and the AccountRepository to
 * vm.activate. Edits clear vm.error, and the private Problem and Primary helpers show that error
 * and the main action button. ActivationEntry opens the flow, and ActivationLinkWhileSignedIn
 * reads and clears the shared ActivationLinks.pending.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.momentum.account.AccountRepository
import app.momentum.account.PasswordRules
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.MomentumWordmark
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import app.momentum.spaces.camera.rememberQrScanner

/**
 * The college account-activation screen. The Momentum ID and activation code come from
 * either a QR scan or manual entry; the student then sets a password and is signed in.
 */
@Composable
fun ActivationScreen(vm: ActivationViewModel, repository: AccountRepository) {
    // Colour tokens from the app's design system; every colour on this screen comes from here, so
    // theme changes apply without touching this file.
    val tokens = Momentum.tokens
    val focus = LocalFocusManager.current
    // The system back gesture goes to vm.back(), the same call as the top-left arrow and the
    // "Change" button, so all three leave a step the same way.
    BackHandler(onBack = { vm.back() })
    // The password is held with remember, not rememberSaveable, so it is kept across
    // recompositions but never written to saved instance state. It starts empty again whenever the
    // activity is recreated.
    var password by remember { mutableStateOf("") }
    // The show/hide choice is saveable because it is a plain Boolean with nothing sensitive in it.
    var showPassword by rememberSaveable { mutableStateOf(false) }
    // The scanner is created once per composition, and any decoded QR text is passed unchanged to
    // vm.scanned. Turning that text into an ID and code is left to the view model.
    val scanner = rememberQrScanner(onText = { vm.scanned(it) })
    // One colour set is shared by all three text fields, so the focused border, label and cursor
    // match across both steps.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = tokens.surface,
        unfocusedContainerColor = tokens.surface,
        cursorColor = tokens.selected,
        focusedBorderColor = tokens.selected,
        unfocusedBorderColor = tokens.border,
        focusedLabelColor = tokens.selected,
    )
    // The outer Box fills the screen with the background colour and centres the column at the top.
    // On wide screens the form stays at most 480dp wide.
    Box(Modifier.fillMaxSize().background(tokens.bg), contentAlignment = Alignment.TopCenter) {
    // Modifier order matters here. Inset and IME padding come before verticalScroll, so they stay
    // fixed while the content scrolls above the keyboard. The 24/16dp padding comes after it, so
    // that padding scrolls with the content.
    Column(
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = vm::back, modifier = Modifier.size(48.dp)) {
                RoleIcon("back", tr("Back"), tint = tokens.text)
            }
            Spacer(Modifier.size(4.dp))
            MomentumWordmark(height = 28.dp)
        }
        // The heading follows vm.step; any value other than "code" shows the password title and
        // the password branch below.
        Text(
            text = tr(if (vm.step == "code") "Activate your college account" else "Set your password"),
            style = MaterialTheme.typography.headlineMedium,
            color = tokens.text,
            modifier = Modifier.semantics { heading() },
        )
        // The first step collects the Momentum ID and one-time code; everything in the else branch
        // is the password step.
        if (vm.step == "code") {
            Text(
                text = tr(
                    "Your college made your Momentum ID for you. Type the ID and the activation code from your slip, or scan the QR code on it.",
                ),
                style = MaterialTheme.typography.bodyLarge,
                color = tokens.muted,
            )
            // Each edit is upper-cased and cut to 48 characters, and clears any earlier error so a
            // stale message disappears as soon as the user types. For example, typing "01hzy"
            // stores "01HZY".
            OutlinedTextField(
                value = vm.identifier,
                onValueChange = {
                    vm.identifier = it.uppercase().take(48)
                    vm.error = null
                },
                label = { Text(tr("Momentum ID")) },
                placeholder = { Text("01HZY8C7D99T2W6J4J2C4V8Z8R") },
                singleLine = true,
                shape = RoundedCornerShape(Geometry.input),
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .semantics { contentType = ContentType.Username },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next,
                ),
            )
            // Filtering happens after upper-casing and before take(16), so dropped characters do
            // not count toward the cap. For example, "ab1o-cd" becomes "AB1O-CD" and then "AB-CD",
            // because 1 and O are not in the allowed set.
            OutlinedTextField(
                value = vm.code,
                onValueChange = {
                    // Upper-case, keep only the code alphabet and separators, cap the length.
                    vm.code = it.uppercase()
                        .filter { c -> c in "ABCDEFGHJKMNPQRSTUVWXYZ23456789" || c == '-' || c == ' ' }.take(16)
                    vm.error = null
                },
                label = { Text(tr("One-time code")) },
                placeholder = { Text("XXXX-XXXX") },
                singleLine = true,
                shape = RoundedCornerShape(Geometry.input),
                colors = fieldColors,
                textStyle = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus(); vm.next() }),
            )
            // Shows the view model's error under the fields, for example after a rejected code.
            Problem(vm.error)
            // The button is enabled only when both fields are non-blank, so a code made only of
            // spaces keeps it disabled.
            Primary(
                tr("Next"),
                enabled = vm.identifier.isNotBlank() && vm.code.isNotBlank(),
                onClick = { focus.clearFocus(); vm.next() },
            )
            // The prompt string is shown by the scanner; the result arrives later through the
            // onText callback given to rememberQrScanner.
            OutlinedButton(
                onClick = { scanner.open(tr("Scan the QR code on your activation slip")) },
                shape = RoundedCornerShape(28.dp),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                RoleIcon("qr", null, tint = tokens.selected, size = 20.dp)
                Spacer(Modifier.size(8.dp))
                Text(tr("Scan the QR code"), color = tokens.selected)
            }
            Text(
                text = tr(
                    "The code works once and lasts 30 days. Lost your slip, or the code has expired? Ask your college office for a new one.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted,
            )
        } else {
            // A read-only summary of what was entered in the first step, so the student can check
            // it before choosing a password.
            Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = tokens.raised) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(tr("Momentum ID"), style = MaterialTheme.typography.labelMedium, color = tokens.muted)
                        // With code "ABCD-EFGH" the line below reads "ABCD-••••-••••". take(4)
                        // counts raw characters, so the mask pattern is fixed whatever the code's
                        // real length.
                        Text(
                            vm.identifier, style = MaterialTheme.typography.titleMedium, color = tokens.text,
                            fontFamily = FontFamily.Monospace,
                        )
                        // Only the first group of the code is shown; the rest is masked.
                        Text(
                            tr("Activation code {0}", vm.code.take(4) + "-••••-••••"),
                            style = MaterialTheme.typography.bodySmall, color = tokens.muted,
                        )
                    }
                    // "Change" reuses vm.back, returning to the code step with identifier and code
                    // still held in the view model.
                    TextButton(onClick = vm::back, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text(tr("Change"), color = tokens.selected)
                    }
                }
            }
            Text(
                tr(
                    "Choose the password you'll use to sign in to Momentum from now on. Only you know it: your college never sees it.",
                ),
                style = MaterialTheme.typography.bodyLarge, color = tokens.muted,
            )
            // Every keystroke clears vm.error. The Done key and the main button both call
            // vm.activate with a callback that empties the local password when the view model
            // invokes it.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; vm.error = null },
                label = { Text(tr("Create password")) },
                trailingIcon = {
                    TextButton(onClick = { showPassword = !showPassword }, modifier = Modifier.heightIn(min = 48.dp)) {
                        // The trailing button only flips showPassword; the field's
                        // visualTransformation reads that flag to mask or reveal the text.
                        Text(tr(if (showPassword) "Hide" else "Show"), color = tokens.selected)
                    }
                },
                singleLine = true,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .semantics { contentType = ContentType.NewPassword },
                shape = RoundedCornerShape(Geometry.input),
                colors = fieldColors,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    focus.clearFocus(); vm.activate(repository, password) { password = "" }
                }),
            )
            // Static guidance; the live checks come from PasswordRules just below.
            Text(
                tr(
                    "15–128 Unicode characters, up to 512 UTF-8 bytes. Spaces are preserved. Common compromised passwords are rejected.",
                ),
                style = MaterialTheme.typography.bodySmall, color = tokens.muted,
            )
            // A null problem means the password passes PasswordRules. That one value sets the bar
            // colour, the advice text and whether the activate button is enabled.
            val passwordProblem = PasswordRules.problem(password)
            // The meter value is used as a width fraction: 0 leaves the track empty and 1 fills
            // it.
            val meter = PasswordRules.meter(password)
            // The outer Box is the grey track, and the inner Box is the filled part, drawn over it
            // with the same height and corner radius.
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(tokens.raised)) {
                Box(Modifier.fillMaxWidth(meter).height(6.dp).clip(RoundedCornerShape(3.dp))
                    .background(if (passwordProblem == null) tokens.success else tokens.warning))
            }
            // An empty field shows neutral advice. Otherwise the line shows the character and byte
            // counts followed by either the problem text or "Meets password requirements". A
            // polite live region announces changes without cutting off speech.
            Text(
                text = if (password.isEmpty()) tr("Password strength advice appears as you type.")
                else tr("{0} Unicode characters · {1} UTF-8 bytes.", PasswordRules.points(password), PasswordRules.bytes(password)) +
                    " " + (passwordProblem?.let { tr(it) } ?: tr("Meets password requirements.")),
                style = MaterialTheme.typography.bodySmall,
                color = if (password.isEmpty() || passwordProblem != null) tokens.muted else tokens.success,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // The same error slot as the first step, placed here above the activate button.
            Problem(vm.error)
            // Disabled while a request is in flight or the password fails the rules. The busy flag
            // also swaps the label and shows a spinner.
            Primary(
                tr(if (vm.busy) "Activating…" else "Activate and sign in"),
                enabled = !vm.busy && passwordProblem == null,
                busy = vm.busy,
                onClick = { focus.clearFocus(); vm.activate(repository, password) { password = "" } },
            )
            // Explains what happens after activation; shown only on the password step.
            Text(
                tr(
                    "Activating signs you in on this phone and opens My Uni. After this, sign in with your Momentum ID and this password.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted,
            )
        }
    }
    }
}

/**
 * Shows an error line that fades and expands in when a message appears and collapses when it
 * clears. orEmpty is needed because the content stays composed during the exit animation, after
 * the message has already become null.
 */
@Composable
private fun Problem(message: String?) {
    val tokens = Momentum.tokens
    AnimatedVisibility(
        visible = message != null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically(),
    ) {
        // Errors are announced assertively.
        Text(
            message.orEmpty(), style = MaterialTheme.typography.bodyMedium, color = tokens.error,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
        )
    }
}

/**
 * The full-width main action button used by both steps. The disabled colours keep it readable
 * while greyed out.
 */
@Composable
private fun Primary(label: String, enabled: Boolean = true, busy: Boolean = false, onClick: () -> Unit) {
    val tokens = Momentum.tokens
    Button(
        onClick = onClick, enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = tokens.action, contentColor = tokens.onAction,
            disabledContainerColor = tokens.raised,
            disabledContentColor = tokens.muted,
        ),
        modifier = Modifier.fillMaxWidth().heightIn(min = Geometry.primaryAction),
    ) {
        // The spinner and its spacer appear only while busy, to the left of the label.
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), color = tokens.onAction, strokeWidth = 2.dp)
            Spacer(Modifier.size(12.dp))
        }
        Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The button that opens the college account-activation flow.
 */
@Composable
fun ActivationEntry(onClick: () -> Unit) {
    // A plain outlined button; what happens on click is entirely the caller's onClick.
    val tokens = Momentum.tokens
    OutlinedButton(
        onClick = onClick, shape = RoundedCornerShape(28.dp),
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
    ) {
        RoleIcon("key", null, tint = tokens.selected, size = 20.dp)
        Spacer(Modifier.size(8.dp))
        Text(tr("Activate your college account"), color = tokens.selected, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Shown when an activation link is opened on a phone that is already signed in.
 * The signed-in account is not changed.
 */
@Composable
fun ActivationLinkWhileSignedIn(name: String, signOut: () -> Unit) {
    // When no link is pending, nothing is drawn. Both "Not now" and outside dismissal set pending
    // to null, while the sign-out button calls signOut without clearing pending here.
    val link = ActivationLinks.pending ?: return
    val tokens = Momentum.tokens
    AlertDialog(
        onDismissRequest = { ActivationLinks.pending = null },
        title = { Text(tr("Activation link")) },
        text = {
            Text(
                if (link.activeId.isEmpty()) {
                    tr("That link isn't a Momentum activation link.")
                } else {
                    tr(
                        "You're signed in as {0}. To activate {1}, sign out first. Your own account isn't changed.",
                        name, link.activeId,
                    )
                },
            )
        },
        confirmButton = {
            // Only a real activation link offers the sign-out.
            if (link.activeId.isNotEmpty()) {
                // Shown only for a real activation link, and signs out through the caller's
                // callback.
                TextButton(onClick = signOut) {
                    Text(tr("Sign out and activate"), color = tokens.selected)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { ActivationLinks.pending = null }) {
                // Dismissing drops the pending link, so the dialog does not come back for it.
                Text(tr("Not now"), color = tokens.text)
            }
        },
    )
}
