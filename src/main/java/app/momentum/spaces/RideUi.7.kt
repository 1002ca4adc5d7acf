package app.momentum.spaces

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.momentum.account.RideTrip
import app.momentum.account.rupees
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.time.Instant
import kotlinx.coroutines.delay

// ── Saved places (Account ↔ Rides) ──────────────────────────────────────────

/** The five anchor spaces a user can save a route between. */
private val ANCHOR_SPACES = listOf(
    Space("home") to "Home",
    Space("work") to "Work",
    Space("college") to "College",
    Space("world") to "the world",
    Space("tuck") to "Tuck Box",
)

private const val BACK_HOLD_MS = 1500L

private enum class RideMode { RIDE, RENT, CARPOOL, EMERGENCY }

@Composable
private fun PayChoice(model: RideViewModel) {
}

@Composable
private fun FareCard(fare: DemoFare, amountPaise: Long, label: String) {
    val tokens = Momentum.tokens
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(tokens.surface)
            .border(1.dp, fare.accent.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.labelLarge, color = tokens.muted)
                Text(rupees(amountPaise), style = MaterialTheme.typography.displaySmall, color = tokens.text)
            }
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(fare.accent)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) { Text("${fare.multiplierLabel} ⚡", color = Color.White, style = MaterialTheme.typography.labelLarge) }
        }
        // Faux surge sparkline.
        val pts = listOf(0.4f, 0.5f, 0.45f, 0.6f, 0.7f, 0.65f, 0.9f, 1f)
        Canvas(Modifier.fillMaxWidth().height(34.dp)) {
            val pth = Path()
            pts.forEachIndexed { i, p ->
                val x = size.width * i / (pts.size - 1)
                // Canvas y grows downward, so the value is inverted and p = 1 lands on the top
                // edge.
                val y = size.height * (1f - p)
                if (i == 0) pth.moveTo(x, y) else pth.lineTo(x, y)
            }
            drawPath(pth, tokens.warning, style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

@Composable
private fun Dot() = Box(
    Modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(Momentum.tokens.hairline),
)

/**
 * This rounds to one decimal place and always prints one, so 3.456 gives "3.5" and 3.0 gives
 * "3.0". kotlin.math.round sends ties to the even integer, so 2.25 gives "2.2".
 */
private fun Double.fmtKm(): String = "${kotlin.math.round(this * 10) / 10}"

/**
 * Seconds are padded to two digits: 125 gives "2:05" and 5 gives "0:05".
 */
private fun formatExpiry(seconds: Int): String {
    val minutes = seconds / 60
    val remainder = seconds % 60
    return "$minutes:${remainder.toString().padStart(2, '0')}"
}

@Composable
private fun TextButtonLabel(text: String) {
    Text(text, color = Momentum.tokens.muted)
}

/**
 * This unwraps ContextWrapper layers until a FragmentActivity is found. It returns null when the
 * chain has none, as with an application context.
 */
private fun biometricActivity(context: android.content.Context): FragmentActivity? =
    when (context) {
        is FragmentActivity -> context
        is android.content.ContextWrapper -> biometricActivity(context.baseContext)
        else -> null
    }

private data class BiometricPromptConfig(
    val title: String,
    val subtitle: String,
    val fallback: String,
)

private fun promptBiometric(
    activity: FragmentActivity,
    config: BiometricPromptConfig,
    onFallback: () -> Unit,
    onSuccess: () -> Unit,
    onError: (CharSequence?) -> Unit,
) {
    /**
     * The main executor makes the callbacks run on the main thread.
     */
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            // Negative button, user cancel and system cancel all route to the fallback. Every
            // other error code goes to onError with the platform message.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                if (
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                    errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_CANCELED
                )
                    onFallback()
                else
                    onError(errString)
            }
        },
    )
    /**
     * With only BIOMETRIC_STRONG allowed, the library requires negative button text, or build()
     * throws.
     */
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(tr(config.title))
            .setSubtitle(tr(config.subtitle))
            .setNegativeButtonText(tr(config.fallback))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build(),
    )
}

/**
 * Seconds left are clamped at 0, so an expired quote shows "0:00". For example, 125,400 ms ahead
 * gives 125, shown as "2:05".
 */
private val FareQuote.expiryText: String get() = formatExpiry(((expiresAtMillis - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0))
private val ScheduleQuote.expiryText: String get() = formatExpiry(((expiresAtMillis - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0))

/**
 * The status string is matched against the enum names ignoring case. It yields null when no entry
 * matches.
 */
private val RideTrip.progressStatus: RideStatus? get() = RideStatus.entries.firstOrNull { it.name.equals(status, ignoreCase = true) }

/**
 * The cancellation is computed without a surge multiplier.
 */
private fun RideViewModel.cancellationFor(trip: RideTrip): Pair<Cancellation, Long?> =
    computeRideCancellation(
        tripOpenedEpochSecond = trip.openedAtEpochSecond,
        status = trip.progressStatus,
        surgeMultiplier = null,
    )

private fun RideViewModel.pay() {
    run {
    }
}

/**
 * Order matters here. Premium and SUV win over the airport and intercity flags. A null kind falls
 * back to economy, and a blank drop stop reads "to city".
 */
private fun build(model: RideViewModel): String {
    val kind = model.rKind
    return when {
        kind == RideCategory.premium -> RideCategory.premium.label
        kind == RideCategory.suv -> "SUV"
        model.airport -> "Airport"
        model.intercity -> "to ${model.dropStop.name.ifBlank { "city" }}"
        else -> (kind ?: RideCategory.economy).label
    }
}

@Composable
private fun user() =
    if (LocalConfiguration.current.screenWidthDp < 700) 78.dp else 92.dp

@Composable
private fun Title(text: String) =
    Text(
        text,
        color = Momentum.tokens.text,
        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Black),
    )

@Composable
private fun Primary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val tokens = Momentum.tokens
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MomentumTouchTarget)
            .then(momentumRide()),
        colors = ButtonDefaults.buttonColors(
            containerColor = tokens.selected,
            contentColor = tokens.canvas,
            disabledContainerColor = tokens.raised,
            disabledContentColor = tokens.muted,
        ),
        shape = RoundedCornerShape(18.dp),
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun TripCard(model: RideViewModel, trip: RideTrip) {
    val tokens = Momentum.tokens
    val driver = model.driver
    val route = model.route
    // ETA text is only available once a route is known. Without one, the ETA line below is
    // omitted.
    val eta = if (route != null) "${route.etaMinutes} min \u00b7 ${route.km}" else null
    when (trip.status) {
        "quote_pending" -> {
            Title("Getting your fare\u2026")
            LinearProgressIndicator(
                Modifier.fillMaxWidth(),
                color = tokens.selected,
                trackColor = tokens.raised,
            )
            Route(trip)
            CancelRow(model, trip)
        }
        "quote_offered" -> {
            // The "quote_offered" status must always carry a quote; a null quote here throws.
            val quote = trip.quote!!
            // The countdown resets whenever the quote version changes, and it starts at 0, so
            // Confirm stays disabled until the effect below computes the first value.
            var left by remember(quote.version) { mutableLongStateOf(0L) }
            LaunchedEffect(quote.expiresAt) {
                // An unparsable expiry counts as already expired.
                val expiresAtMillis = runCatching { Instant.parse(quote.expiresAt).toEpochMilli() }.getOrDefault(0L)
                while (true) {
                    // This is whole seconds left, clamped at 0. For example, 90,500 ms ahead gives
                    // 90, which displays as "1:30".
                    left = ((expiresAtMillis - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
                    // The loop stops once the hold has lapsed. `left` then stays 0, which keeps
                    // Confirm disabled until a new quote version resets it.
                    if (left == 0L) return@LaunchedEffect
                    delay(1000L)
                }
            }
            Title("Your fare")
            Route(trip)
            FareCard(model.rideFare, quote.amountPaise, "Fixed fare for this ride")
            PayChoice(model)
            Text(
                "This fare is held for ${left / 60L}:${"%02d".format(left % 60L)}.",
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Confirming needs both an idle model and an unexpired hold.
            Primary("Confirm and find a driver", enabled = !model.busy && left > 0L) { model.confirmFare(trip) }
            CancelRow(model, trip)
        }
        "searching" -> {
            Title("Finding a nearby driver\u2026")
            LinearProgressIndicator(
                Modifier.fillMaxWidth(),
                color = tokens.selected,
                trackColor = tokens.raised,
            )
            Route(trip)
            // The fare is left blank until the trip has a total.
            val fare = trip.totalPaise?.let { rupees(it) } ?: ""
            // Without a payment choice, this line reports cash.
            val method = model.ridePay?.method ?: "cash"
            Text(
                "Fare $fare \u00b7 ${if (method == "wallet") "Momentum Pay (demo)" else "Cash"}",
                color = tokens.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            CancelRow(model, trip)
        }
        "accepted", "at_pickup", "in_progress" -> {
            Title(
                when (trip.status) {
                    "accepted" -> "${driver?.name ?: "Your driver"} is on the way"
                    "at_pickup" -> "${driver?.name ?: "Your driver"} has arrived"
                    else -> "On the way to ${trip.destination.title}"
                },
            )
            // ETA is hidden while the driver waits at pickup. The polite live region lets screen
            // readers announce ETA updates.
            if (trip.status != "at_pickup") {
                eta?.let {
                    Text(
                        if (trip.status == "in_progress") "$it to go" else tr("Arriving in {0}", it),
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = tokens.cyan,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(tokens.surface)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(tokens.selected.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        driver?.name?.take(1) ?: tr("D"),
                        color = tokens.selected,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                Column(Modifier.padding(start = 14.dp).weight(1f)) {
                    Text(
                        driver?.name ?: tr("Your driver"),
                        color = tokens.text,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        driver?.vehicle ?: "",
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The warning shows only when the location is flagged stale; a null location
                    // shows nothing.
                    if (trip.driverLocation?.stale == true) {
                        Text(
                            tr("Driver location is out of date"),
                            color = tokens.warning,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The ride code shows only before the ride starts and before it is verified, and only
            // when the trip has one.
            if (trip.status != "in_progress" && !trip.otpVerified) {
                trip.otp?.let { otp ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(tokens.selected.copy(alpha = if (tokens.isDark) 0.18f else 0.1f))
                            .padding(18.dp)
                            .semantics(mergeDescendants = true) {
                                // Digits are spaced out so screen readers read each one
                                // separately, e.g. "1234" becomes "1 2 3 4".
                                contentDescription = "${tr("Your ride code")} ${otp.toList().joinToString(" ")}"
                            },
                    ) {
                        Text(
                            tr("Your ride code"),
                            color = tokens.muted,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            otp,
                            color = tokens.text,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.displaySmall.copy(letterSpacing = 10.sp),
                        )
                        Text(
                            tr("Share it with your driver at pickup to start the ride."),
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Route(trip)
            // Cancelling is not offered once the ride is in progress.
            if (trip.status != "in_progress") {
                CancelRow(model, trip)
            }
        }
        "completed" -> Completed(model, trip)
        else -> {
            // Every status not handled above falls here. Anything other than "no_driver" is
            // presented as a cancellation.
            Title(if (trip.status == "no_driver") "No driver was available" else "Ride cancelled")
            Text(
                tr(
                    if (trip.status == "no_driver") "Nobody nearby accepted in time. You weren't charged."
                    else "You weren't charged.",
                ),
                color = tokens.muted,
                style = MaterialTheme.typography.bodyLarge,
            )
            Primary("Book again", enabled = !model.busy) { model.bookAgain(trip) }
            TextButton(onClick = { model.dismissTrip(trip) }) {
                Text(tr("Done"), color = tokens.muted)
            }
        }
    }
}
