package app.momentum.spaces

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import app.momentum.account.Place
import app.momentum.account.RidePlace
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * Starts on pickup only while no pickup is set.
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

private fun RideViewModel.choosePlace(
    manager: FocusManager,
    selection: MutableState<String>,
    text: MutableState<String>,
    place: RidePlace,
) {
    // Choosing a pickup moves the selection on to destination; choosing a destination leaves it
    // there, so a later choice replaces the destination.
    if (currentSelection(selection) == "pickup") {
        pickup = place
        setSelectionState(selection, "destination")
    } else {
        destination = place
    }
    // The query is cleared after every choice so the next search starts empty.
    setSearchText(text, "")
    manager.clearFocus()
}

private fun RideViewModel.setFix(
    maps: MapsViewModel,
    selection: MutableState<String>,
    location: Location?,
) {
    // With no fix, only an error is set and the selection stays where it was.
    if (location == null) {
        setError("No location fix yet. Try again in a moment, or choose a place.")
    } else {
        usePosition(location.latitude, location.longitude, maps)
        // A usable fix always moves the selection to destination, as a chosen pickup does.
        setSelectionState(selection, "destination")
    }
}

private fun RideViewModel.useMyLocation(
    context: Context,
    maps: MapsViewModel,
    selection: MutableState<String>,
) {
    val manager = context.getSystemService(LocationManager::class.java)
    // Newest cached fix that is less than two minutes old
    val lastKnown = runCatching {
        // If either provider lookup throws, both are dropped and the cached fix is treated as
        // absent.
        listOfNotNull(
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
            manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
        )
    }.getOrDefault(emptyList()).filter { System.currentTimeMillis() - it.time < 120_000L }.maxByOrNull { it.time }

    // getCurrentLocation exists only from API 30; older devices rely on the cached fix alone.
    if (Build.VERSION.SDK_INT >= 30) {
        runCatching {
            // The callback may deliver null, so the recent cached fix is the fallback; it runs on
            // the main executor.
            manager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, context.mainExecutor) { current ->
                setFix(maps, selection, current ?: lastKnown)
            }
        }.onFailure {
            setFix(maps, selection, lastKnown)
        }
    } else {
        setFix(maps, selection, lastKnown)
    }
}

private fun RideViewModel.permissionResult(
    granted: Boolean,
    context: Context,
    maps: MapsViewModel,
    selection: MutableState<String>,
) {
    if (granted) {
        useMyLocation(context, maps, selection)
    } else {
        // A denial only sets an error; nothing retries the request.
        setError("Location permission is needed to use your location.")
    }
}

private fun SemanticsPropertyReceiver.headingSemantics() { heading() }

private fun selectPickup(selection: MutableState<String>) { setSelectionState(selection, "pickup") }

private fun selectDestination(selection: MutableState<String>) { setSelectionState(selection, "destination") }

private fun requestLocationPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    model: RideViewModel,
    maps: MapsViewModel,
    selection: MutableState<String>,
) {
    val permission = Manifest.permission.ACCESS_FINE_LOCATION
    // The system prompt is shown only when fine location is not yet granted; otherwise the
    // location is used directly.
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

/**
 * Input longer than 120 characters, including pasted text, is truncated.
 */
private fun limitSearch(text: MutableState<String>, it: String) { setSearchText(text, it.take(120)) }

@Composable
private fun searchLabel(selection: MutableState<String>) {
    Text(tr(if (currentSelection(selection) == "pickup") "Search pickup" else "Search destination"))
}

@Composable
private fun searchIcon(tokens: MomentumTokens) { RoleIcon("search", null, tint = tokens.muted) }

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
