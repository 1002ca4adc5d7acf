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

@Composable
fun RideFlowPage(maps: MapsViewModel, vm: RideViewModel, openMaps: () -> Unit) {
    val t = Momentum.tokens
    // Load saved places, then refresh the ride every two seconds.
    LaunchedEffect(Unit) {
        maps.loadSaved()
        // join() waits for each refresh to finish before the two-second pause, so refreshes never
        // overlap and each cycle takes the refresh time plus two seconds. The loop stops only when
        // this page leaves composition and the effect is cancelled.
        while (true) { vm.refresh().join(); delay(2000) }
    }
    // A destination handed over from Maps becomes the ride's destination.
    val incoming = maps.rideDestination
    // Keyed on the handed-over value, so each new handover runs again. Clearing it afterwards
    // applies it only once; the rerun that the clearing causes finds null and does nothing.
    LaunchedEffect(incoming) {
        maps.rideDestination?.let {
            vm.destination = RidePlace(it.title, it.detail, it.lat, it.lon); maps.rideDestination = null
        }
    }
    val pickup = vm.pickup; val destination = vm.destination
    // Runs on first composition and again whenever pickup or destination changes, so the fare
    // follows the latest pair.
    LaunchedEffect(pickup, destination) { vm.estimateFare() }

    val trip = vm.trip
    val driver = vm.driver
    // The whole page scrolls.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = LocalIslandClearance.current + 8.dp)) {
        // Route map: the live trip's places and driver, or the planned route.
        RideMap(
            pickup = trip?.pickup ?: vm.pickup,
            destination = trip?.destination ?: vm.destination,
            driver = trip?.driverLocation ?: driver?.location,
            polyline = vm.route?.points.orEmpty(),
            modifier = Modifier.padding(horizontal = Geometry.gutter).fillMaxWidth().height(300.dp).clip(RoundedCornerShape(28.dp)),
        )
        Column(Modifier.padding(horizontal = Geometry.gutter, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // An assertive live region makes screen readers announce a new error at once.
            vm.error?.let { Text(tr(it), color = t.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }) }
            val snap = vm.snapshot
            // Order matters: the spinner shows until a snapshot arrives, and the closed-booking
            // message appears only when no trip is running, so a running trip still shows its
            // card.
            when {
                snap == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = t.selected, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp)); Text(tr("Checking Ride…"), color = t.muted)
                }
                trip == null && !snap.bookingReady -> {
                    Text(tr("Ride isn't open on this server yet"), color = t.text, style = MaterialTheme.typography.titleLarge)
                    for (line in snap.reasons) Text("· $line", color = t.muted, style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = openMaps) { Text(tr("Plan the route in Maps"), color = t.text) }
                }
                trip == null -> Planner(maps, vm)
                else -> TripCard(vm, trip)
            }
            // Recent rides: a tap reopens a recent trip, otherwise refills its pickup and destination.
            if (trip == null && vm.history.isNotEmpty()) {
                Text(tr("Recent rides"), color = t.text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp).semantics { heading() })
                for (r in vm.history) {
                    // A trip that passes r.recent(120) is reopened; any other trip only refills
                    // pickup and destination.
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(t.surface)
                        .clickable(onClickLabel = "Open ride") { if (r.recent(120)) vm.reopen(r) else { vm.pickup = r.pickup; vm.destination = r.destination } }
                        .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        RoleIcon("ride", null, tint = t.muted, size = 20.dp)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text("${r.pickup.title} → ${r.destination.title}", color = t.text, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                            // Shows the first ten characters of endedAt, or nothing when it is
                            // null.
                            Text(r.endedAt?.take(10) ?: "", color = t.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        // With no total, the price slot stays empty.
                        Text(r.totalPaise?.let { rupees(it) } ?: "", color = t.text, style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
        }
    }
}
