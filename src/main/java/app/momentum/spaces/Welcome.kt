/*
 * Runs a five-page first-open onboarding flow and records its outcome for one account. The page
 * index and the interest picks live in saveable state. The picks are seeded from `InterestPrefs`
 * and edited through `InterestPicker`. `AnimatedContent` renders the page for the current index,
 * and one bottom button either advances or, on the notification page, launches the permission
 * request. The Skip button, the last page's button, the permission result and "Not now" all end in
 * `finish()`, which writes the picks, marks the welcome and the notification ask as done, tells
 * `SocialViewModel` and calls `onDone`. The private helpers draw the headings, load follow
 * suggestions through the view model, and paint a static picture of the switcher.
 */
package app.momentum.spaces

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Account
import app.momentum.account.Interests
import app.momentum.design.Lang
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlin.math.cos
import kotlin.math.sin

/** First-open orientation: language, interests, people to follow, how Spaces switches modes,
 *  and notifications. */
@Composable
fun WelcomeScreen(
    account: Account,
    social: SocialViewModel,
    joystick: Boolean,
    onDone: () -> Unit,
) {
    val tk = Momentum.tokens
    val context = LocalContext.current
    // Language first, then interests, the people to follow, how the switcher works, then
    // notifications last.
    val steps = listOf("language", "interests", "people", "switch", "notify")
    // Index into `steps`, from 0 to `steps.lastIndex` (4). Because it is saveable, the user
    // returns to the same page after the activity is recreated.
    var step by rememberSaveable { mutableStateOf(0) }
    // Seeded from this account's saved picks.
    var picked by rememberSaveable {
        // Kept as a list rather than a set. It is turned into a set where membership or saving
        // needs one, and the toggle below never adds an id that is already present, so it holds no
        // duplicates.
        mutableStateOf(InterestPrefs.get(context, account.userId).toList())
    }

    // Only active past the first page, so back steps from page 1 to 0 but never finishes. On page
    // 0 the back press falls through to whatever handles it outside this screen.
    BackHandler(enabled = step > 0) { step -= 1 }

    // Finishing and skipping are the same outcome (`InterestPrefs.finishWelcome`); they differ
    // only in whether picks were made. It also marks the notification permission as asked.
    fun finish() {
        // The picks are written on every exit, even after an immediate Skip. In that case the
        // seeded list is saved back unchanged, so earlier choices survive. `interestsChanged()`
        // runs only after this write and the welcome flag, and `onDone` runs last.
        InterestPrefs.set(context, account.userId, picked.toSet())
        InterestPrefs.finishWelcome(context, account.userId)
        // Marks the notification ask as done whether the dialog was shown, refused, or never
        // reached because the user skipped.
        SpacesNotifications.prefs(context).edit().putBoolean("asked", true).apply()
        social.interestsChanged()
        onDone()
    }
    // The callback ignores the granted/denied result, so both answers close the welcome flow.
    val notifyAsk = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { finish() }
    // With five steps, page 3 moves to page 4 (notify), and pressing the button again on page 4
    // calls `finish()` instead of moving past the end.
    fun advance() {
        if (step < steps.lastIndex) step += 1
        else finish()
    }

    // Status and navigation bar insets are padded separately, so neither the progress row nor the
    // bottom button sits under system bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(tk.bg)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 24.dp),
    ) {
        // Progress + skip
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This row takes the leftover width, which pushes Skip to the trailing edge.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each dot shows progress. For example, at step 2, dots 0–2 use the selected
                // colour, dots 3–4 the faint border colour, and only dot 2 is widened from 6dp to
                // 22dp.
                steps.indices.forEach { i ->
                    Box(
                        Modifier
                            .height(6.dp)
                            .width(if (i == step) 22.dp else 6.dp)
                            .clip(CircleShape)
                            .background(if (i <= step) tk.selected else tk.border.copy(alpha = 0.4f)),
                    )
                }
            }
            // Skip is available on every page and goes through the same `finish()` as completing
            // the flow, keeping whatever was picked so far.
            TextButton(onClick = { finish() }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(tr("Skip"), color = tk.muted)
            }
        }

        // Keyed on `step`. The lambda reads `s`, the state each page was composed for, rather than
        // `step`, so the outgoing page keeps its own content while it fades out. The 1f weight
        // gives the pages all height between the progress row and the button.
        AnimatedContent(
            step,
            modifier = Modifier.weight(1f),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "welcome",
        ) { s ->
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The `else` branch is the "notify" page, the only name not matched explicitly.
                when (steps[s]) {
                    "language" -> {
                        Heading(
                            tr("Welcome to Momentum Spaces"),
                            tr("Every Momentum mode in one app, with the Momentum ID you already have. First, your language."),
                        )
                        // `on` compares each option with the current `Lang.code`, so exactly the
                        // active language shows as selected.
                        Lang.OPTIONS.forEach { option ->
                            val on = Lang.code == option.code
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 64.dp)
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(if (on) tk.selected.copy(alpha = 0.12f) else tk.surface)
                                    .border(
                                        1.dp,
                                        if (on) tk.selected else tk.border.copy(alpha = 0.25f),
                                        RoundedCornerShape(18.dp),
                                    )
                                    .selectable(on, role = Role.RadioButton) {
                                        // The notification channels are set up again right after
                                        // each language change.
                                        Lang.set(context, option.code)
                                        SpacesNotifications.channels(context)
                                    }
                                    .padding(horizontal = 18.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        option.name,
                                        color = tk.text,
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // Options other than "en" also show `english` beneath the
                                    // name.
                                    if (option.code != "en") {
                                        Text(option.english, color = tk.muted, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                                // `onClick = null` leaves the whole row's `selectable` as the
                                // single touch target and radio semantics, so the button does not
                                // consume taps itself.
                                RadioButton(selected = on, onClick = null)
                            }
                        }
                    }
                    "interests" -> {
                        Heading(
                            tr("What are you into?"),
                            tr("Pick a few. Posts about them show up more in For you, and say why. You can change this in Settings."),
                        )
                        // The toggle removes an id that is present and appends one that is not.
                        // For example, with [a], tapping b gives [a, b], and tapping a then gives
                        // [b].
                        InterestPicker(picked.toSet()) { id ->
                            picked = if (id in picked) picked - id else picked + id
                        }
                    }
                    "people" -> {
                        Heading(
                            tr("Follow a few people"),
                            tr("Their posts fill Following, and Pulse, Feed and Flow come alive."),
                        )
                        PeopleToFollow(social)
                    }
                    "switch" -> {
                        // The copy follows the `joystick` flag: dot gestures at the bottom, or the
                        // round button at the top right.
                        Heading(
                            tr("Every mode, one thumb"),
                            tr(
                                if (joystick)
                                    "Hold the dot at the bottom, slide to a mode and lift to open it. Tap the dot to see all your Spaces."
                                else
                                    "Tap the round button at the top right to see all your Spaces, or swipe it up and down to step through them.",
                            ),
                        )
                        // The dot demo only applies to joystick mode.
                        if (joystick) DotDemo()
                    }
                    else -> {
                        // `Edition.demos` picks the wording that also mentions payment requests.
                        Heading(
                            tr("Hear what matters"),
                            tr(
                                if (Edition.demos)
                                    "Messages, likes and replies, tags, and payment requests (demo) — even while Spaces is closed. You choose which in Settings › Notifications."
                                else
                                    "Messages, likes and replies, and tags, even while Spaces is closed. You choose which in Settings › Notifications.",
                            ),
                        )
                    }
                }
            }
        }

        val isLast = step == steps.lastIndex
        // The permission is only requested on the notify page, on SDK 33 and later (where
        // POST_NOTIFICATIONS is a runtime permission), and only while `allowed` reports false.
        // Otherwise the notify page's button falls through to `advance()`, which finishes because
        // notify is the last step.
        val ask = steps[step] == "notify" &&
            Build.VERSION.SDK_INT >= 33 &&
            !SpacesNotifications.allowed(context)
        Button(
            onClick = {
                if (ask) {
                    // The dialog's outcome is the `finish()` above; either way we move on.
                    notifyAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else advance()
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(top = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = tk.action, contentColor = tk.onAction),
        ) {
            // Cases are checked in order, so "Turn on notifications" wins over "Start" on the last
            // page. On the interests page with three picks the label reads "Next · 3 picked", and
            // with none it is plain "Next".
            Text(
                when {
                    ask -> tr("Turn on notifications")
                    isLast -> tr("Start")
                    steps[step] == "interests" && picked.isNotEmpty() ->
                        tr("Next · {0} picked", picked.size)
                    else -> tr("Next")
                },
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Offered only while the permission button is shown. It finishes without ever showing the
        // system dialog.
        if (ask) {
            TextButton(onClick = { finish() }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Text(tr("Not now"), color = tk.muted)
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Draws a title and a muted body line. The title carries heading semantics, so accessibility
 * services can jump between pages' titles.
 */
@Composable
private fun Heading(title: String, body: String) {
    val tk = Momentum.tokens
    Text(
        title,
        modifier = Modifier.semantics { heading() },
        color = tk.text,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
    Text(body, color = tk.muted, style = MaterialTheme.typography.bodyLarge)
}

/** Multi-select chips over the fixed interest vocabulary. */
@Composable
fun InterestPicker(chosen: Set<String>, toggle: (String) -> Unit) {
    val tk = Momentum.tokens
    // The chips wrap onto as many lines as the vocabulary needs, with 8dp gaps both ways.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The selection is derived from `chosen` on every composition, and a tap only reports the
        // id through `toggle`. The caller owns the state, and the chip reflects the change once
        // the caller passes a new `chosen`.
        Interests.ALL.forEach { interest ->
            val on = interest.id in chosen
            Row(
                Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (on) tk.action else tk.surface)
                    .border(1.dp, if (on) tk.action else tk.border.copy(alpha = 0.3f), RoundedCornerShape(50))
                    .toggleable(on, role = Role.Checkbox) { toggle(interest.id) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The emoji is shown as-is, and only the label goes through `tr`.
                Text(
                    "${interest.emoji}  ${tr(interest.label)}",
                    color = if (on) tk.onAction else tk.text,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/** The welcome page's follow step: suggested people, each followable on the spot. */
@Composable
private fun PeopleToFollow(social: SocialViewModel) {
    val tk = Momentum.tokens
    // Keyed on `Unit`, so the search starts once each time this page enters composition, including
    // on returning to the people page.
    LaunchedEffect(Unit) {
        // Start from an empty query.
        social.lastPeopleQuery = ""
        social.searchPeople("")
    }
    // The spinner only covers the first load. While a reload runs with people already listed, the
    // list stays visible instead.
    if (social.peopleLoading && social.people.isEmpty()) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = tk.selected)
        }
    }
    // The error text is passed through `tr` before display.
    social.peopleError?.let {
        Text(tr(it), color = tk.error)
    }
    // Shown only once loading has ended with no people and no error, so it never appears alongside
    // the spinner.
    if (!social.peopleLoading && social.people.isEmpty() && social.peopleError == null) {
        Text(tr("No one to suggest yet. Find people any time from Explore."), color = tk.muted)
    }
    // Capped at twelve suggestions.
    social.people.take(12).forEach { person ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(tk.selected.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    person.name.take(1).uppercase(),
                    color = tk.selected,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    person.name,
                    color = tk.text,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The handle line is omitted when `username` is null.
                person.username?.let {
                    Text("@$it", color = tk.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
            // Followed or requested people get an outlined button, with "Requested" winning when
            // both flags are set. Both branches make the same `social.follow(person)` call.
            if (person.following || person.requested) {
                OutlinedButton(
                    onClick = { social.follow(person) },
                    modifier = Modifier.heightIn(min = 40.dp),
                ) { Text(tr(if (person.requested) "Requested" else "Following"), color = tk.text) }
            } else {
                Button(
                    onClick = { social.follow(person) },
                    modifier = Modifier.heightIn(min = 40.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tk.action, contentColor = tk.onAction),
                ) { Text(tr("Follow")) }
            }
        }
    }
}

/** A miniature of the switcher: a small dot at the bottom-right and a fan of mode satellites
 *  rising from it. */
@Composable
private fun DotDemo() {
    val tk = Momentum.tokens
    Box(
        Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(tk.surface),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The dot's centre sits 56dp in from the right edge and 44dp up from the bottom. The
            // two rings around it have radii of 72dp and 128dp.
            val cx = size.width - 56.dp.toPx()
            val cy = size.height - 44.dp.toPx()
            val r1 = 72.dp.toPx()
            val r2 = 128.dp.toPx()
            // The arc rings
            listOf(r1, r2).forEach { r ->
                drawArc(
                    color = tk.border.copy(alpha = 0.35f),
                    startAngle = -159f,
                    sweepAngle = 68f,
                    useCenter = false,
                    topLeft = Offset(cx - r, cy - r),
                    size = Size(r * 2, r * 2),
                    style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            // The live spoke
            val a = Math.toRadians(-125.0)
            // A dashed line (8dp on, 7dp off) runs from the dot's centre to the outer ring at
            // -125°.
            drawLine(
                tk.action.copy(alpha = 0.6f),
                Offset(cx, cy),
                Offset(cx + 128.dp.toPx() * cos(a).toFloat(), cy + 128.dp.toPx() * sin(a).toFloat()),
                3.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 7.dp.toPx())),
            )
            // Mode satellites laid out along the arcs (ring radius, angle)
            listOf(72f to -105f, 72f to -145f, 128f to -100f, 128f to -125f, 128f to -150f)
                .forEachIndexed { i, (r, deg) ->
                    val rad = Math.toRadians(deg.toDouble())
                    val p = Offset(
                        cx + (cos(rad) * r).toFloat() * density,
                        cy + (sin(rad) * r).toFloat() * density,
                    )
                    drawCircle(
                        color = if (i == 3) tk.action else Color.White,
                        radius = 17.dp.toPx(),
                        center = p,
                    )
                    // The outline is drawn after the fill, so it stays visible around white
                    // satellites on a light surface.
                    drawCircle(
                        color = tk.border.copy(alpha = 0.35f),
                        radius = 17.dp.toPx(),
                        center = p,
                        style = Stroke(1.dp.toPx()),
                    )
                }
            // The dot itself, on top
            drawCircle(tk.action, 22.dp.toPx(), Offset(cx, cy))
            // The dot and its white centre are drawn last, so they cover the spoke's starting end.
            drawCircle(
                color = Color.White.copy(alpha = 0.9f),
                radius = 9.dp.toPx(),
                center = Offset(cx, cy),
            )
        }
        // The caption sits in the top-left corner, away from the drawing in the bottom-right.
        Text(
            tr("Hold · slide · lift"),
            color = tk.muted,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
        )
    }
}
