package app.momentum.spaces

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

// The Planner screen: the pickup and destination stops, the search field
// with its results and saved places, the fare area and the pay button.

@Composable
private fun Planner(mapsModel: MapsViewModel, rideModel: RideViewModel) {
    val tokens = Momentum.tokens
    val ctx = LocalContext.current
    val focus = LocalFocusManager.current
    // Which stop the search fills ("pickup" or "destination"); saved so it survives recreation.
    var editing by rememberSaveable { mutableStateOf(if (rideModel.pickup == null) "pickup" else "destination") }
    var query by rememberSaveable { mutableStateOf("") }

    // Once location permission is granted, use the phone's position as the pickup.
    val gpsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Runs only on a grant; after a denial, editing stays on the pickup so the rider can
            // search instead.
            rideModel.useCurrentLocation(ctx, mapsModel)
            editing = "destination"
        }
    }

    Text(
        text = "LESS FRICTION. MORE GOING.".tr(),
        color = tokens.cyan,
        style = MaterialTheme.typography.labelMedium,
    )
    Text(
        text = "Where are you going?".tr(),
        color = tokens.text,
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.headlineMedium,
    )

    // The two stops joined by a hairline so the trip reads *from → to*.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(tokens.surface),
    ) {
        Stop("Pickup", rideModel.pickup?.title, tokens.success, editing == "pickup") { editing = "pickup" }
        Box(Modifier.padding(start = 30.dp).width(2.dp).height(10.dp).background(tokens.border.copy(alpha = 0.4f)))
        Stop("Destination", rideModel.destination?.title, tokens.selected, editing == "destination") { editing = "destination" }
    }

    // The location shortcut applies only to the pickup stop.
    if (editing == "pickup") {
        OutlinedButton(
            onClick = {
                // Use the location right away when permission is already held; otherwise ask for it.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    rideModel.useCurrentLocation(ctx, mapsModel)
                    editing = "destination"
                } else {
                    gpsLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("Use my location".tr(), color = tokens.text) }
    }

    // Place search; results show once they match the typed query.
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(if (editing == "pickup") "Pickup stop".tr() else "Destination".tr()) },
        leadingIcon = { RoleIcon("search", null, tint = tokens.muted, size = 18.dp) },
        shape = RoundedCornerShape(24.dp),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { mapsModel.search(query); focus.clearFocus() }),
    )

    // Results show only while the field, trimmed, still equals the query last sent to search.
    // Search runs only on the keyboard's Search action, so editing the text hides older results
    // until the next search.
    if (query.isNotBlank() && mapsModel.query == query.trim() && mapsModel.results.isNotEmpty()) {
        // No more than five results are listed.
        mapsModel.results.take(5).forEach { place ->
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(16.dp))
                    .clickable {
                        // Choosing a pickup moves editing on to the destination; choosing a
                        // destination leaves editing there, so a second pick replaces it.
                        if (editing == "pickup") { rideModel.choosePickup(place); editing = "destination" }
                        else rideModel.chooseDest(place)
                        // Emptying the query also hides this result list through the check above.
                        focus.clearFocus(); query = ""
                    }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoleIcon("pin", null, tint = tokens.muted, size = 18.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(place.title, color = tokens.text, style = MaterialTheme.typography.bodyLarge)
                    // A blank detail adds no second line; a long one is cut to a single line.
                    if (place.detail.isNotBlank()) Text(place.detail, color = tokens.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
        }
    }

    // Saved places; one tap fills the pickup or destination by which stop is being edited.
    if (mapsModel.saved.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // No more than ten saved places are shown, in a row that scrolls sideways.
            mapsModel.saved.take(10).forEach { place ->
                Row(
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(50))
                        .background(tokens.surface)
                        .clickable(role = Role.Button) {
                            // Fill whichever stop the rider is editing, then move on to the destination.
                            if (editing == "pickup") { rideModel.choosePickup(place); editing = "destination" }
                            else rideModel.chooseDest(place)
                            // Emptying the query also hides any search results still listed.
                            focus.clearFocus(); query = ""
                        }
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoleIcon("pin", null, tint = tokens.muted, size = 16.dp)
                    // Adds the first non-blank comma-separated part of detail that differs from
                    // the title. For example, title "Home" with detail "Home, MG Road, Pune" shows
                    // "Home · MG Road"; if no part qualifies, only the title shows.
                    Text(
                        text = "${place.title}${place.detail.split(',').map { it.trim() }.firstOrNull { it.isNotBlank() && it != place.title }?.let { " · $it" } ?: ""}",
                        color = tokens.text, style = MaterialTheme.typography.labelLarge, maxLines = 1,
                    )
                }
            }
        }
    }

    // Fare estimate, payment choice and the pay button once both stops are set.
    if (rideModel.pickup != null && rideModel.destination != null) {
        // The spinner and an earlier estimate card can both show while a new estimate is being
        // worked out.
        if (rideModel.estimating) Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), color = tokens.selected, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp)); Text("Working out your fare…".tr(), color = tokens.muted)
        }
        // The estimate's totalPaise is passed in as the amount the card shows.
        rideModel.estimate?.let { FareCard(it, it.totalPaise, "Estimated fare") }
        PayChoice(rideModel)
        // The button stays disabled while busy, so repeated taps during that time do not call
        // payAndDispatch again.
        Button(
            onClick = { rideModel.payAndDispatch() },
            enabled = !rideModel.busy,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text("Pay".tr(), style = MaterialTheme.typography.labelLarge) }
    }

}
