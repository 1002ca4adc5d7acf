/*
 * Compose UI for booking and following a ride: RideFlowPage polls RideViewModel and, from its
 * snapshot and live trip, shows a loading row, a not-open notice, the Planner or a TripCard. The
 * Planner holds two saveable states, the stop being edited and the search text, and passes those
 * MutableState objects to plain helper functions that fill the model's pickup or destination from
 * search results, saved places or the device location. TripCard branches on the trip's status
 * string and wires each screen to model actions such as accepting a quote, cancelling, paying and
 * rating. FareCard, PayChoice, Route, Title, Primary and CancelRow are shared building blocks.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.RidePlace
import app.momentum.account.rupees
import app.momentum.design.Geometry
import app.momentum.design.LocalIslandClearance
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import app.momentum.ride.RideMap
import kotlinx.coroutines.delay
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.core.content.ContextCompat
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import app.momentum.account.Place
import app.momentum.design.MomentumTokens
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.momentum.account.DemoFare
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import app.momentum.account.RideTrip
import java.time.Instant
import androidx.compose.runtime.MutableLongState

/**
 * The maps model supplies saved places and a destination handed over from the Maps screen, while
 * vm owns all ride state; openMaps is called only from the not-open notice.
 */
@Composable
fun RideFlowPage(maps: MapsViewModel, vm: RideViewModel, openMaps: () -> Unit) {
    val t = Momentum.tokens
    // Load saved places, then refresh the ride every two seconds.
    LaunchedEffect(Unit) {
        maps.loadSaved()
        // refresh() returns a job that is joined before the delay, so refreshes never overlap and
        // the gap between starts is the refresh time plus two seconds; the loop ends when the
        // effect is cancelled as the page leaves composition.
        while (true) { vm.refresh().join(); delay(2000) }
    }
    // A destination handed over from Maps becomes the ride's destination.
    val incoming = maps.rideDestination
    // Keyed on the handed-over value, so each new hand-over reruns the effect; nulling
    // maps.rideDestination after copying makes the hand-over one-shot, and the rerun caused by
    // that null write does nothing because the let is skipped.
    LaunchedEffect(incoming) {
        maps.rideDestination?.let {
            vm.destination = RidePlace(it.title, it.detail, it.lat, it.lon); maps.rideDestination = null
        }
    }
    val pickup = vm.pickup; val destination = vm.destination
    // Both keys are compared by equality, so the estimate runs on first display and whenever
    // either stop changes, including when a recent ride, a search result or a location fix refills
    // them.
    LaunchedEffect(pickup, destination) { vm.estimateFare() }

    // The map prefers the live trip's stops and driver location, falling back to the planner's
    // stops and vm.driver's location when there is no trip or the trip has no driver position; the
    // route line is empty when the model holds none.
    val trip = vm.trip
    val driver = vm.driver
    // The whole page scrolls.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = LocalIslandClearance.current + 8.dp)) {
        // Route map: the live trip's places and driver, or the planned route.
        RideMap(
            pickup = trip?.pickup ?: vm.pickup,
            destination = trip?.destination ?: vm.destination,
            driver = trip?.driverLocation ?: driver?.location,
            route = vm.route?.points.orEmpty(),
            modifier = Modifier.padding(horizontal = Geometry.gutter).fillMaxWidth().height(300.dp).clip(RoundedCornerShape(28.dp)),
        )
        Column(Modifier.padding(horizontal = Geometry.gutter, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Any error the model holds, including the location messages written by setFix and
            // permissionResult, appears here above everything else; the assertive live region
            // makes screen readers announce it at once.
            vm.error?.let { Text(tr(it), color = t.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }) }
            val snap = vm.snapshot
            // Branch order matters: nothing renders until a snapshot arrives, and a live trip
            // skips the booking-ready check, so an ongoing ride still shows even when the server
            // reports that booking is not ready.
            when {
                snap == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = t.selected, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp)); Text(tr("Checking Ride…"), color = t.muted)
                }
                trip == null && !snap.bookingReady -> {
                    Text(tr("Ride isn't open on this server yet"), color = t.text, style = MaterialTheme.typography.titleLarge)
                    // Each reason from the snapshot is listed as the server sent it, untranslated,
                    // behind a middle dot.
                    for (line in snap.reasons) Text("· $line", color = t.muted, style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = openMaps) { Text(tr("Plan the route in Maps"), color = t.text) }
                }
                trip == null -> Planner(maps, vm)
                else -> TripCard(vm, trip)
            }
            // Recent rides: a tap reopens a recent trip, otherwise refills its pickup and destination.
            if (trip == null && vm.history.isNotEmpty()) {
                Text(tr("Recent rides"), color = t.text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp).semantics { heading() })
                // Each row's click asks r.recent(120) whether to reopen that trip in the model or
                // copy its stops into the planner; copying the stops also reruns the fare estimate
                // effect above.
                for (r in vm.history) {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(t.surface)
                        .clickable(onClickLabel = "Open ride") { if (r.recent(120)) vm.reopen(r) else { vm.pickup = r.pickup; vm.destination = r.destination } }
                        .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        RoleIcon("ride", null, tint = t.muted, size = 20.dp)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text("${r.pickup.title} → ${r.destination.title}", color = t.text, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                            // Only the first ten characters of endedAt are shown; a ride without
                            // an end time leaves this line blank.
                            Text(r.endedAt?.take(10) ?: "", color = t.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        // totalPaise is an amount in paise, formatted by rupees; a ride without a
                        // total shows no price.
                        Text(r.totalPaise?.let { rupees(it) } ?: "", color = t.text, style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
        }
    }
}

// The Planner screen: the pickup and destination stops, the search field
// with its results and saved places, the fare area and the pay button.

@Composable
private fun Planner(mapsModel: MapsViewModel, rideModel: RideViewModel) {
    // Planner has no wrapping container, so everything it emits lands in the caller's Column and
    // picks up the 14 dp spacing between items set in RideFlowPage.
    val tokens = Momentum.tokens
    val ctx = LocalContext.current
    val focus = LocalFocusManager.current
    // Which stop the search fills ("pickup" or "destination"); saved so it survives recreation.
    val editingState = rememberSaveable { initialPlannerState(rideModel) }
    // The MutableState objects themselves are kept, not only their values, so helper functions
    // outside this composable can write them; the by-delegates serve reads and writes inside
    // Planner.
    var editing by editingState
    val queryState = rememberSaveable { newSearchText() }
    var query by queryState

    // Once location permission is granted, use the phone's position as the pickup.
    val gpsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // After a denial, editing stays on the pickup so the rider can search instead.
        rideModel.permissionResult(granted, ctx, mapsModel, editingState)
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
        // The highlighted stop follows editing; tapping a stop only switches which one the search
        // and saved places will fill and leaves its current value in place.
        Stop("Pickup", rideModel.pickup?.title, tokens.success, editing == "pickup") { editing = "pickup" }
        Box(Modifier.padding(start = 30.dp).width(2.dp).height(10.dp).background(tokens.border.copy(alpha = 0.4f)))
        Stop("Destination", rideModel.destination?.title, tokens.selected, editing == "destination") { editing = "destination" }
    }

    // Offered only while the pickup is being edited, because a successful fix goes to usePosition
    // and then moves editing on to the destination.
    if (editing == "pickup") {
        OutlinedButton(
            onClick = {
                // Use the location right away when permission is already held; otherwise ask for it.
                requestLocationPermission(ctx, gpsLauncher, rideModel, mapsModel, editingState)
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

    // Results show only when the model's last query equals the trimmed field text, so editing the
    // text hides results from an earlier search until a new search runs: with results for "mall",
    // typing "malls" hides them.
    if (query.isNotBlank() && mapsModel.query == query.trim() && mapsModel.results.isNotEmpty()) {
        // At most five results are listed; any further results are dropped, with no paging.
        mapsModel.results.take(5).forEach { place ->
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(16.dp))
                    .clickable {
                        // Choosing a pickup moves editing on to the destination; choosing a
                        // destination leaves editing there, so a second pick replaces it.
                        // Emptying the query also hides this result list through the check above.
                        chooseResultOne(place, rideModel, focus, editingState, queryState)
                    }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoleIcon("pin", null, tint = tokens.muted, size = 18.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(place.title, color = tokens.text, style = MaterialTheme.typography.bodyLarge)
                    // A blank detail is left out entirely instead of leaving an empty second line.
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
            // At most ten saved places are shown, in the model's order, in a row that scrolls
            // sideways.
            mapsModel.saved.take(10).forEach { place ->
                Row(
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(50))
                        .background(tokens.surface)
                        .clickable(role = Role.Button) {
                            // Fill whichever stop the rider is editing, then move on to the destination.
                            // Emptying the query also hides any search results still listed.
                            chooseResultTwo(place, rideModel, focus, editingState, queryState)
                        }
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoleIcon("pin", null, tint = tokens.muted, size = 16.dp)
                    // The chip label adds the first comma-separated part of detail that is
                    // non-blank and differs from the title: title "A" with detail "A, B, C" reads
                    // "A · B", and a detail with no such part leaves just the title.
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
        // The spinner depends only on estimating, so an earlier estimate still held by the model
        // shows below it at the same time.
        if (rideModel.estimating) Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), color = tokens.selected, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp)); Text("Working out your fare…".tr(), color = tokens.muted)
        }
        // The estimate supplies both the breakdown and the total, so the big figure and the lines
        // in the card come from the same fare.
        rideModel.estimate?.let { FareCard(it, it.totalPaise, "Estimated fare") }
        // PayChoice draws nothing unless the model is in demo-pay mode, so outside it the Pay
        // button follows the fare directly.
        PayChoice(rideModel)
        // The button stays disabled while busy, so repeated taps during that time do not request
        // again.
        Button(
            onClick = { requestRide(rideModel) },
            enabled = !rideModel.busy,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text("Pay".tr(), style = MaterialTheme.typography.labelLarge) }
    }

}

/**
 * Editing starts on the pickup when none is set yet, otherwise on the destination; this only sets
 * the starting value, because rememberSaveable keeps every later change.
 */
private fun initialPlannerState(model: RideViewModel) = mutableStateOf(if (model.pickup == null) "pickup" else "destination")

private fun currentSelection(state: MutableState<String>) = state.value

private fun newSearchText() = mutableStateOf("")

private fun currentSearchText(state: MutableState<String>) = state.value

private fun KeyboardActionScope.runSearch(
    maps: MapsViewModel,
    focusManager: FocusManager,
    searchText: MutableState<String>,
) {
    maps.search(currentSearchText(searchText))
    focusManager.clearFocus()
}

/**
 * Written as an extension on the model so pickup and destination assign its properties directly.
 * Any selection value other than "pickup" counts as the destination, and in both cases the search
 * text is emptied and focus leaves the search field.
 */
private fun RideViewModel.choosePlace(
    manager: FocusManager,
    selection: MutableState<String>,
    text: MutableState<String>,
    place: RidePlace,
) {
    if (currentSelection(selection) == "pickup") {
        pickup = place
        setSelectionState(selection, "destination")
    } else {
        destination = place
    }
    setSearchText(text, "")
    manager.clearFocus()
}

/**
 * Every location path ends here. A null fix, whether from a missing location service, no recent
 * cached fix or a null current fix, leaves editing on the pickup and sets the error shown at the
 * top of RideFlowPage; a real fix passes its coordinates to usePosition and moves editing on to
 * the destination.
 */
private fun RideViewModel.setFix(
    maps: MapsViewModel,
    selection: MutableState<String>,
    location: Location?,
) {
    if (location == null) {
        error = "No location fix yet. Try again in a moment, or choose a place."
    } else {
        usePosition(location.latitude, location.longitude, maps)
        setSelectionState(selection, "destination")
    }
}

/**
 * Only reached once location permission is held or has just been granted. It prefers a fresh fix
 * on API 30 and later and otherwise uses the newest recent cached fix; each outcome reaches
 * setFix, either directly or from the location callback.
 */
private fun RideViewModel.useMyLocation(
    context: Context,
    maps: MapsViewModel,
    selection: MutableState<String>,
) {
    // Without a location service there is no fix.
    val manager = context.getSystemService(LocationManager::class.java) ?: return setFix(maps, selection, null)
    // Newest cached fix that is less than two minutes old
    val lastKnown = runCatching {
        // runCatching turns a failing provider query into an empty list. Each cached fix aged
        // 120,000 ms or more is dropped and the newest survivor kept: a GPS fix 30 s old and a
        // network fix 3 min old give the GPS fix, and two stale fixes give null.
        listOfNotNull(
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
            manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
        )
    }.getOrDefault(emptyList()).filter { System.currentTimeMillis() - it.time < 120_000L }.maxByOrNull { it.time }

    // getCurrentLocation exists only from API level 30; it gets no cancellation signal, reports on
    // the main executor, and a null current fix falls back to the cached one.
    if (Build.VERSION.SDK_INT >= 30) {
        runCatching {
            manager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, context.mainExecutor) { current ->
                setFix(maps, selection, current ?: lastKnown)
            }
        }.onFailure {
            // If requesting a current fix throws, the cached fix is used instead.
            setFix(maps, selection, lastKnown)
        }
    } else {
        // Older releases rely on the cached fix alone, so with nothing recent cached they report
        // no fix.
        setFix(maps, selection, lastKnown)
    }
}

/**
 * Result handler for the permission launcher: a grant takes the same path as permission that was
 * already held, and a denial writes an error that RideFlowPage shows at the top of the page.
 */
private fun RideViewModel.permissionResult(
    granted: Boolean,
    context: Context,
    maps: MapsViewModel,
    selection: MutableState<String>,
) {
    if (granted) {
        useMyLocation(context, maps, selection)
    } else {
        error = "Location permission is needed to use your location."
    }
}

private fun SemanticsPropertyReceiver.headingSemantics() { heading() }

private fun selectPickup(selection: MutableState<String>) { setSelectionState(selection, "pickup") }

private fun selectDestination(selection: MutableState<String>) { setSelectionState(selection, "destination") }

/**
 * Asks only for fine location. When it is already held the lookup runs at once; otherwise the
 * answer comes back through the gpsLauncher callback in Planner, which hands it to
 * permissionResult.
 */
private fun requestLocationPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    model: RideViewModel,
    maps: MapsViewModel,
    selection: MutableState<String>,
) {
    val permission = Manifest.permission.ACCESS_FINE_LOCATION
    if (context.checkSelfPermission(permission) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        model.useMyLocation(context, maps, selection)
    } else {
        launcher.launch(permission)
    }
}

@Composable
private fun RowScope.useMyLocationRow(tokens: MomentumTokens) {
    RoleIcon("maps", null, tint = tokens.selected, size = 18.dp)
    Spacer(Modifier.width(8.dp))
    Text(tr("Use my location"), color = tokens.text)
}

private fun limitSearch(text: MutableState<String>, it: String) { setSearchText(text, it.take(120)) }

@Composable
private fun searchLabel(selection: MutableState<String>) {
    Text(tr(if (currentSelection(selection) == "pickup") "Search pickup" else "Search destination"))
}

@Composable
private fun searchIcon(tokens: MomentumTokens) { RoleIcon("search", null, tint = tokens.muted) }

/**
 * Turns a Maps Place into a RidePlace by copying its title, detail, latitude and longitude, then
 * lets choosePlace decide which stop it fills; chooseResultTwo below does the same for saved
 * places.
 */
private fun chooseResultOne(
    result: Place,
    model: RideViewModel,
    manager: FocusManager,
    selection: MutableState<String>,
    text: MutableState<String>,
) { model.choosePlace(manager, selection, text, RidePlace(result.title, result.detail, result.lat, result.lon)) }

private fun chooseResultTwo(
    result: Place,
    model: RideViewModel,
    manager: FocusManager,
    selection: MutableState<String>,
    text: MutableState<String>,
) { model.choosePlace(manager, selection, text, RidePlace(result.title, result.detail, result.lat, result.lon)) }

private fun requestRide(model: RideViewModel) { model.request() }

// The Stop composable: a tappable row with a coloured dot, an uppercase label
// and a title, drawn with the app's tokens.
@Composable
private fun Stop(label: String, value: String?, dot: Color, active: Boolean, onClick: () -> Unit) {
    val tokens = Momentum.tokens
    // The click label reads "Choose <label>" for accessibility services; an active row gets a
    // selected-colour tint of 0.14 alpha on dark themes and 0.08 on light, and an inactive row
    // stays transparent.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(role = Role.Button, onClickLabel = "Choose $label", onClick = { onClick() })
            .background(if (active) tokens.selected.copy(alpha = if (tokens.isDark) .14f else .08f) else Color.Transparent)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(dot))
        Column(Modifier.padding(start = 14.dp)) {
            Text(label.uppercase(), color = tokens.muted, style = MaterialTheme.typography.labelSmall)
            // Without a value, show a sentence-cased "Choose <label>" prompt in the muted colour
            Text(value ?: "Choose $label".lowercase().replaceFirstChar { it.uppercase() }, color = if (value == null) tokens.muted else tokens.text, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        }
    }
}

// --- Fare card --------------------------------------------------------------

// Title and total always show; distance, duration and the per-line breakdown
// only when a fare is present.
@Composable
private fun FareCard(fare: DemoFare?, totalPaise: Long, title: String) {
    // The large total comes from totalPaise rather than from fare, so callers choose the amount:
    // TripCard passes the quote amount and Completed the trip total, each beside model.rideFare.
    val tokens = Momentum.tokens
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(tokens.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(tr(title), color = tokens.muted, style = MaterialTheme.typography.labelLarge)
                Text(
                    rupees(totalPaise),
                    color = tokens.text,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.displaySmall
                )
            }
            if (fare != null) {
                Column(horizontalAlignment = Alignment.End) {
                    // Distance is rounded to one decimal place, so 3.46 shows as "3.5 km"; the
                    // duration is printed as given.
                    Text(
                        "%.1f".format(fare.distanceKm) + " km",
                        color = tokens.text,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "about ${fare.durationMin} min",
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        if (fare != null) {
            // Each breakdown entry destructures into a label, which is translated, and an amount
            // in paise.
            fare.lines.forEach { (label, paise) ->
                Row {
                    Text(tr(label), color = tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    Text(rupees(paise), color = tokens.text, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The fare card name and its source sit in a warning-coloured note that marks the
            // figures as demo pricing.
            Text(
                "${fare.fareCard} · ${fare.source}. Demo fare card, not real pricing.",
                color = tokens.warning,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Payment method chooser of the ride screen. Only in demo mode does it show
// the pay-with label and a row of selectable payment options (cash and the
// demo wallet).
@Composable
private fun PayChoice(model: RideViewModel) {
    val tokens = Momentum.tokens
    if (!model.demoPay) return
    Text(tr("Pay with"), color = tokens.muted, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Two fixed options, cash and the demo wallet; the wallet label carries the demo balance
        // in brackets once the wallet has loaded.
        listOf(
            "cash" to "Cash",
            "wallet" to "Momentum Pay · demo" +
                (model.wallet?.let { " (${rupees(it.balancePaise)})" } ?: ""),
        ).forEach { (code, labelKey) ->
            val selected = (model.ridePay?.method ?: model.method) == code
            // A chip is selected when its code matches the trip's payment method if one exists, or
            // else the model's chosen method; tapping calls chooseMethod with that code, and each
            // chip is announced as a radio button.
            Text(
                tr(labelKey),
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (selected) {
                            // The selected tint is 0.22 alpha on dark themes and 0.14 on light.
                            tokens.selected.copy(alpha = if (tokens.isDark) 0.22f else 0.14f)
                        } else {
                            tokens.surface
                        },
                    )
                    .clickable(role = Role.RadioButton, onClick = { model.chooseMethod(code) })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = if (selected) tokens.selected else tokens.text,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
private fun TripCard(model: RideViewModel, trip: RideTrip) {
    // Each status string selects one screen; any status not named in the branches, such as
    // no_driver or a cancellation, falls to the last branch.
    val tokens = Momentum.tokens
    val driver = model.driver
    val route = model.route
    // eta joins route.etaMinutes and route.km with a middle dot; without a route it stays null and
    // the arrival line further down is skipped.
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
            // The offered status is expected to carry a quote; !! throws if it is missing.
            val quote = trip.quote!!
            // left is reset to 0 whenever the quote version changes, so a new quote never shows
            // the old countdown; starting at 0 also keeps Confirm disabled until the effect's
            // first tick.
            var left by remember(quote.version) { mutableLongStateOf(0L) }
            LaunchedEffect(quote.version, quote.expiresAt) {
                // An unparsable expiry counts as already expired.
                val expiresAtMillis = runCatching { Instant.parse(quote.expiresAt).toEpochMilli() }.getOrDefault(0L)
                while (true) {
                    // left is in whole seconds, rounded down and clamped at 0: an expiry 95,400 ms
                    // away gives 95, shown below as 1:35. The loop stops at 0, which leaves
                    // Confirm disabled.
                    left = ((expiresAtMillis - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
                    if (left == 0L) return@LaunchedEffect
                    delay(1000L)
                }
            }
            Title("Your fare")
            Route(trip)
            FareCard(model.rideFare, quote.amountPaise, "Fixed fare for this ride")
            PayChoice(model)
            // Minutes are unpadded and seconds padded to two digits, so 65 seconds left reads
            // "1:05".
            Text(
                "This fare is held for ${left / 60L}:${"%02d".format(left % 60L)}.",
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Confirm needs both an idle model and time left on the hold; acceptTrip hands the
            // trip to the model's acceptQuote.
            Primary("Confirm and find a driver", enabled = !model.busy && left > 0L) { acceptTrip(model, trip) }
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
            // A trip without a total leaves the fare part blank.
            val fare = trip.totalPaise?.let { rupees(it) } ?: ""
            // With no payment record the ride is described as cash.
            val method = model.ridePay?.method ?: "cash"
            Text(
                "Fare $fare \u00b7 ${if (method == "wallet") "Momentum Pay (demo)" else "Cash"}",
                color = tokens.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            CancelRow(model, trip)
        }
        "accepted", "at_pickup", "in_progress" -> {
            // The driver's name falls back to "Your driver" while no driver details are loaded;
            // once in progress, the title names the destination instead.
            Title(
                when (trip.status) {
                    "accepted" -> "${driver?.name ?: "Your driver"} is on the way"
                    "at_pickup" -> "${driver?.name ?: "Your driver"} has arrived"
                    else -> "On the way to ${trip.destination.title}"
                },
            )
            // No arrival time while the driver is at the pickup; otherwise the polite live region
            // lets screen readers announce each new time from the refresh loop without
            // interrupting.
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
                    // The avatar shows the first character of the driver's name, or a translated
                    // "D" when there is no name.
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
                    // Only an explicit stale flag shows the warning; a trip with no driver
                    // location shows none.
                    if (trip.driverLocation?.stale == true) {
                        Text(
                            tr("Driver location is out of date"),
                            color = tokens.warning,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The code shows before the ride starts and hides once it is verified or the ride is
            // in progress; a trip without an otp shows nothing here.
            if (trip.status != "in_progress" && !trip.otpVerified) {
                trip.otp?.let { otp ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(tokens.selected.copy(alpha = if (tokens.isDark) 0.18f else 0.1f))
                            .padding(18.dp)
                            .semantics(mergeDescendants = true) {
                                // Characters are separated by spaces for screen readers, so "1234"
                                // is announced as "1 2 3 4" after the label instead of as one
                                // number.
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
            // Cancelling is offered until the ride is in progress.
            if (trip.status != "in_progress") {
                CancelRow(model, trip)
            }
        }
        "completed" -> Completed(model, trip)
        else -> {
            // Only no_driver gets its own wording; every other unlisted status reads as a
            // cancellation with no charge.
            Title(if (trip.status == "no_driver") "No driver was available" else "Ride cancelled")
            Text(
                tr(
                    if (trip.status == "no_driver") "Nobody nearby accepted in time. You weren't charged."
                    else "You weren't charged.",
                ),
                color = tokens.muted,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Book again is disabled while the model is busy; Done is always enabled.
            Primary("Book again", enabled = !model.busy) { resumeTrip(model, trip) }
            TextButton(onClick = { finishTrip(model, trip) }) {
                Text(tr("Done"), color = tokens.muted)
            }
        }
    }
}

private fun long(state: MutableLongState): Long {
    return state.longValue
}

fun acceptTrip(model: RideViewModel, trip: RideTrip) {
    model.acceptQuote(trip)
}

fun SemanticsPropertyReceiver.setPoliteLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

// Spells the ride code out character by character, separated by spaces.
fun SemanticsPropertyReceiver.setRideCodeDescription(s: String) {
    contentDescription =
        "Your ride code is ${s.toList().joinToString(" ")}. Share it with your driver at pickup."
}

/**
 * Copies the ended trip's stops back into the model before calling done(trip), and the changed
 * stops rerun the fare estimate effect in RideFlowPage.
 */
fun resumeTrip(model: RideViewModel, trip: RideTrip) {
    model.pickup = trip.pickup
    model.destination = trip.destination
    model.done(trip)
}

fun finishTrip(model: RideViewModel, trip: RideTrip) {
    model.done(trip)
}

@Composable
fun RowScope.CloseButtonLabel(tokens: MomentumTokens) {
    Text(tr("Close"), color = tokens.muted)
}

// Completed screen: shows the ride's arrival, fare, payment state and rating prompt.
@Composable
private fun Completed(model: RideViewModel, trip: RideTrip) {
    // paid is true for a demo wallet payment or for a cash payment both sides confirmed; it picks
    // the FareCard title and which Done button shows below.
    val tokens = Momentum.tokens
    // A trip without a total counts as 0 paise in every amount on this screen.
    val fare = trip.totalPaise ?: 0L
    val ridePay = model.ridePay
    // With no payment record the method counts as cash, so only the cash branches can apply.
    val payment = ridePay?.method ?: "cash"
    val demoPaid = ridePay?.paid == true
    val paid = demoPaid || trip.paymentStatus == "confirmed"
    Title("You've arrived")
    Text(trip.destination.title, color = tokens.muted, style = MaterialTheme.typography.bodyLarge)
    FareCard(model.rideFare, fare, title = if (paid) "Paid" else "Fare")

    // Branches are tried in order: wallet paid, wallet not yet paid, cash confirmed, cash declared
    // by the driver, and finally cash still to be paid.
    if (payment == "wallet" && ridePay?.paid == true) {
        // The receipt shows the wallet receipt's amount when there is one, else the trip total,
        // and its id when present.
        Receipt("Paid with Momentum Pay (demo)", ridePay.receipt?.amountPaise ?: fare, ridePay.receipt?.id,
            "Demo money only. No real payment was made.")
    } else if (payment == "wallet") {
        Primary("Pay " + rupees(fare) + " with Momentum Pay", enabled = !model.busy, onClick = { model.payWithWallet(trip) })
        model.wallet?.let { Text(tr("Demo balance {0}", rupees(it.balancePaise)), color = tokens.muted, style = MaterialTheme.typography.bodySmall) }
        // The switch buttons appear only when the model's error text contains the
        // insufficient-balance message, so they depend on that wording.
        if (model.error?.contains("Not enough demo balance") == true) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { model.chooseMethod("upi") },
                ) { Text(tr("Pay with UPI"), color = tokens.text) }
                OutlinedButton(
                    onClick = { model.chooseMethod("cash") },
                ) { Text(tr("Use cash instead"), color = tokens.text) }
            }
        }
    } else if (trip.paymentStatus == "confirmed") {
        // The trip's receipt amount is preferred over its total.
        Receipt("Paid in cash", trip.receiptPaise ?: fare, null, "You and your driver both confirmed the cash payment.")
    } else if (trip.paymentStatus == "driver_declared") {
        Text(tr("Your driver says they received {0} in cash.", rupees(fare)), color = tokens.text, style = MaterialTheme.typography.titleMedium)
        // The confirm button is disabled while the model is busy.
        Primary("Yes, I paid " + rupees(fare) + " cash", enabled = !model.busy, onClick = { model.confirmCash(trip) })
    } else {
        // driverName(trip) can return null, in which case the sentence names "your driver".
        Text(
            "Pay " + rupees(fare) + " in cash to " + (model.driverName(trip) ?: "your driver") + ". They'll confirm in their app.",
            color = tokens.text,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    // The prompt shows until the trip carries the passenger's rating; each 48 dp star box rates
    // the trip with its own number from 1 to 5.
    if (trip.ratingByPassenger == null) {
        Text(tr("How was your ride?"), color = tokens.muted, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (star in 1..5) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .border(1.dp, tokens.border.copy(alpha = 0.4f), CircleShape)
                        .clickable(role = Role.Button, onClick = { model.rate(trip, star) })
                        .semantics {
                            // Singular for one star and plural otherwise, so the third box reads
                            // "3 stars".
                            contentDescription = if (star == 1) tr("1 star") else tr("{0} stars", star.toString())
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("★", color = tokens.warning, style = MaterialTheme.typography.titleLarge) }
            }
        }
    } else {
        Text(tr("Thanks for rating ★{0}", trip.ratingByPassenger), color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
    }
    // Both branches finish the trip, so leaving never waits on payment; only the button's
    // emphasis changes.
    if (paid) Primary("Done", enabled = true, onClick = { finishTrip(model, trip) })
    else TextButton(onClick = { finishTrip(model, trip) }) { Text(tr("Back to Momentum"), color = tokens.muted) }
}

@Composable
private fun Receipt(
    title: String,
    amountPaise: Long,
    id: String?,
    note: String,
) {
    val m = Momentum.tokens
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(m.success.copy(alpha = if (m.isDark) 0.16f else 0.10f))
            .padding(16.dp)
            // Announce the receipt politely to accessibility services when it appears.
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text(
            "$title ✓",
            style = MaterialTheme.typography.titleMedium,
            color = m.success,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            rupees(amountPaise),
            style = MaterialTheme.typography.headlineSmall,
            color = m.text,
        )
        // A missing id hides the receipt line; otherwise only the first eight characters,
        // upper-cased, are shown, so "abcdef123" reads "ABCDEF12".
        if (id != null) {
            Text(
                tr("Receipt {0}", id.take(8).uppercase()),
                style = MaterialTheme.typography.bodySmall,
                color = m.muted,
            )
        }
        Text(note, style = MaterialTheme.typography.bodySmall, color = m.muted)
    }
}

@Composable
private fun Title(title: String) {
    // The title is translated here, so callers pass untranslated text, and the heading semantics
    // let screen readers jump between titles.
    Text(
        tr(title),
        style = MaterialTheme.typography.headlineSmall,
        color = Momentum.tokens.text,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun Route(trip: RideTrip) = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    // Uses the same success and selected dot colours as the pickup and destination stops in the
    // planner, so both stops keep their colour across screens.
    val tokens = Momentum.tokens
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(tokens.success))
        Text(
            trip.pickup.title,
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(tokens.selected))
        Text(
            trip.destination.title,
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}

/** Full-width, rounded primary action button. */
@Composable
private fun Primary(label: String, enabled: Boolean, onClick: () -> Unit) {
    val t = Momentum.tokens
    val shape = RoundedCornerShape(28.dp)
    // Disabled buttons switch to the raised container and muted text; the label is translated
    // here, so callers pass untranslated text.
    val colors = ButtonDefaults.buttonColors(
        containerColor = t.action, contentColor = t.onAction,
        disabledContainerColor = t.raised, disabledContentColor = t.muted,
    )
    Button(
        onClick = onClick, enabled = enabled, shape = shape, colors = colors,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) {
        Text(tr(label), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** A quiet text action that cancels the given ride. */
@Composable
private fun CancelRow(model: RideViewModel, trip: RideTrip) {
    val t = Momentum.tokens
    // Keyed on model and trip, remember keeps one lambda until either changes, so the button is
    // not handed a new onClick on every refresh.
    val cancel: () -> Unit = remember(model, trip) { { model.cancel(trip) } }
    TextButton(onClick = cancel, enabled = !model.busy) {
        Text(tr("Cancel ride"), color = t.error)
    }
}

/** Which stop the planner's search fills: "pickup" or "destination". */
private fun setSelectionState(selection: MutableState<String>, value: String) {
    // Helpers outside Planner change the stop being edited through this setter, which writes the
    // saveable state Planner reads.
    selection.value = value
}

private fun setSearchText(text: MutableState<String>, value: String) {
    // choosePlace uses this to empty the search field after a place is chosen.
    text.value = value
}
