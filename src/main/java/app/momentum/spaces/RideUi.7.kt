/*
 * Private Compose pieces and helpers for the ride screens: a fare card with a drawn sparkline, a
 * title, a primary button, a divider, and a biometric prompt flow that first finds the hosting
 * FragmentActivity and then authenticates with strong biometrics. Quote expiry getters turn
 * epoch-millisecond deadlines into m:ss countdowns through formatExpiry, clamped at zero. Trip
 * cancellation maps the trip's status string onto RideStatus before calling
 * computeRideCancellation. The label builder checks the category before the airport and intercity
 * flags, so the order of its branches decides the result.
 */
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

/**
 * Shows the label and the amount converted from paise by rupees, beside a pill in the fare's
 * accent colour; the border uses that same accent at 45% alpha, which ties the card visually to
 * its pill.
 */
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
        // The sparkline values are fixed, so every card draws the same curve whatever the fare.
        Canvas(Modifier.fillMaxWidth().height(34.dp)) {
            val pth = Path()
            pts.forEachIndexed { i, p ->
                val x = size.width * i / (pts.size - 1)
                // Canvas y grows downward, so the value is inverted: p = 1f draws at the top edge
                // and p = 0.4f draws at 60% of the height.
                val y = size.height * (1f - p)
                // Only the first point starts the path; each later point adds a segment from the
                // previous one.
                if (i == 0) pth.moveTo(x, y) else pth.lineTo(x, y)
            }
            drawPath(pth, tokens.warning, style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/**
 * A full-width rule one dp tall, drawn in the hairline colour.
 */
@Composable
private fun Dot() = Box(
    Modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(Momentum.tokens.hairline),
)

/**
 * Rounds to one decimal place: 12.345 becomes 123.45, rounds to 123.0, then divides to "12.3".
 * round returns a Double, so whole values print as "5.0".
 */
private fun Double.fmtKm(): String = "${kotlin.math.round(this * 10) / 10}"

/**
 * Minutes are neither padded nor capped: 125 gives "2:05" and 3725 gives "62:05". Only the seconds
 * are zero-padded to two digits.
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
 * Recursively unwraps the ContextWrapper chain until it reaches a FragmentActivity. It returns
 * null when the chain ends at a context that is not a wrapper, so callers must handle the case
 * where no prompt can be shown.
 */
private fun biometricActivity(context: android.content.Context): FragmentActivity? =
    when (context) {
        is FragmentActivity -> context
        is android.content.ContextWrapper -> biometricActivity(context.baseContext)
        else -> null
    }

/**
 * Each string is passed through tr before display; fallback becomes the text of the negative
 * button.
 */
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
     * The callbacks run on the main executor, so onSuccess, onFallback and onError can update UI
     * state directly.
     */
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // The negative button, a cancel by the user and a system cancel all send the user
                // to the fallback path rather than showing an error. Any other error code passes
                // the system message to onError. A single failed match is not handled here, so the
                // prompt stays open.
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
     * When device credentials are not among the allowed authenticators, the builder requires
     * negative button text, which is why the fallback label is always set.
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
 * Remaining time is taken from the wall clock on every read, and integer division truncates it:
 * 90,999 ms left gives 90 s, shown as "1:30". Past deadlines clamp to "0:00". The text only
 * changes when it is read again.
 */
private val FareQuote.expiryText: String get() = formatExpiry(((expiresAtMillis - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0))
private val ScheduleQuote.expiryText: String get() = formatExpiry(((expiresAtMillis - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0))

/**
 * Compares the status string with the enum names, ignoring case; a string that matches no name
 * yields null.
 */
private val RideTrip.progressStatus: RideStatus? get() = RideStatus.entries.firstOrNull { it.name.equals(status, ignoreCase = true) }

/**
 * Surge is passed as null, so the cancellation is computed without any surge input.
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
 * Premium and SUV win even when the airport or intercity flags are set. An intercity ride shows
 * "to" plus the drop name, or "city" when that name is blank. A null kind falls back to the
 * economy label.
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

/**
 * Returns 78 dp on screens narrower than 700 dp and 92 dp otherwise.
 */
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
    // The button fills the width and is at least MomentumTouchTarget tall. When disabled, it swaps
    // to the raised and muted colours.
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

