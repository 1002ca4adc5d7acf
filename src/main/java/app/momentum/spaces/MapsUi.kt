/*
 * Renders the maps area: a MapLibre map fills the back, and a search field, a result list and a
 * detail card for the chosen place sit on top of it. It also draws a separate saved-places list
 * and a static payments page. MapsPage reads MapsViewModel state (query, results, selected, saved,
 * error, searching) and writes back through search, toggleSave and direct assignment of selected.
 * MapCanvas turns the same state into pins and camera moves. Pins live in a GeoJSON source that
 * exists only after a style loads, so the latest pin list is kept aside and reapplied whenever the
 * style is replaced.
 */
package app.momentum.spaces

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.momentum.account.Place
import app.momentum.design.Geometry
import app.momentum.design.LocalIslandClearance
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Picks the page from the page string: "saved" shows SavedPlaces, and any other value shows the
 * map with search. onRide receives the selected place from the Ride there button and does nothing
 * by default.
 */
@Composable
fun MapsPage(model: MapsViewModel, page: String, onRide: (Place) -> Unit = {}) {
    // Saved places are requested once per entry into composition and before the page switch, so
    // the saved list and the detail card's saved check both have data. Keying on Unit means a page
    // change alone does not reload them.
    LaunchedEffect(Unit) { model.loadSaved() }
    // Returning here skips the map entirely, so MapCanvas leaves composition and its MapView is
    // destroyed while the saved page is shown.
    if (page == "saved") { SavedPlaces(model); return }
    val tk = Momentum.tokens; val focus = LocalFocusManager.current; val ctx = LocalContext.current
    // The field text is local and survives configuration changes. It starts from model.query, and
    // typing does not reach the model until a search is sent.
    var query by rememberSaveable { mutableStateOf(model.query) }
    // Whenever model.query changes, it overwrites the local text, so a query set by the model wins
    // over unsent typing.
    var appliedQuery by rememberSaveable { mutableStateOf(model.query) }
    LaunchedEffect(model.query) { if (model.query != appliedQuery) { appliedQuery = model.query; query = model.query } }
    val results = model.results; val selected = model.selected
    val clearance = LocalIslandClearance.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        MapCanvas(model, tk.isDark, Modifier.fillMaxSize())
        Column(Modifier.fillMaxWidth().padding(12.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The intro card shows only when idle: no results, nothing selected and a blank field.
            // Typing any non-space character hides it.
            if (results.isEmpty()&&selected==null&&query.isBlank()) {
                Surface(shape=androidx.compose.foundation.shape.RoundedCornerShape(24.dp), color=tk.surface.copy(0.94f), shadowElevation=6.dp) {
                    Column(Modifier.padding(18.dp, 12.dp)) {
                        Text(tr("A LITTLE MORE LOCAL"), color=tk.cyan, style=MaterialTheme.typography.labelMedium)
                        Text(tr("Find your next somewhere."), Modifier.semantics{heading()}, color=tk.text, style=MaterialTheme.typography.titleLarge)
                    }
                }
            }
            Surface(shape=androidx.compose.foundation.shape.RoundedCornerShape(28.dp), color=tk.surface, shadowElevation=8.dp) {
                // Edits are truncated to 120 characters, so a 200-character paste keeps the first
                // 120. A search runs only from the keyboard's search action, which also clears
                // focus to close the keyboard. The spinner shows while model.searching is true.
                OutlinedTextField(query, { query = it.take(120) }, Modifier.fillMaxWidth(), placeholder={Text(tr("Search places"))}, leadingIcon={RoleIcon("search", null, Modifier, false, tk.muted, 20.dp)}, trailingIcon={if(model.searching) CircularProgressIndicator(Modifier.size(18.dp),color=tk.selected,strokeWidth=2.dp)}, keyboardOptions=KeyboardOptions(imeAction=ImeAction.Search), keyboardActions=KeyboardActions(onSearch={focus.clearFocus(); model.search(query)}), singleLine=true, shape=androidx.compose.foundation.shape.RoundedCornerShape(28.dp), colors=OutlinedTextFieldDefaults.colors(focusedBorderColor=tk.selected, unfocusedBorderColor=androidx.compose.ui.graphics.Color.Transparent, focusedContainerColor=tk.surface, unfocusedContainerColor=tk.surface))
            }
            // The error is passed through tr and marked as a polite live region, so screen readers
            // announce it when it appears without interrupting other speech.
            model.error?.let { error ->
                Text(tr(error), Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp)).background(tk.surface).padding(12.dp).semantics{liveRegion=LiveRegionMode.Polite}, color=tk.error, style=MaterialTheme.typography.bodyMedium)
            }
            // The result list hides once a place is selected, leaving room for the detail card. It
            // grows to at most 320dp and scrolls beyond that. Tapping a row clears focus and sets
            // model.selected.
            if(results.isNotEmpty() && selected==null) Surface(shape=androidx.compose.foundation.shape.RoundedCornerShape(24.dp), color=tk.surface, shadowElevation=8.dp) {
                LazyColumn(Modifier.heightIn(max=320.dp), contentPadding=PaddingValues(vertical=6.dp)) { items(results.size){i -> val place=results[i]; PlaceRow(place, {focus.clearFocus(); model.selected=place}) } }
            }
        }
        // The detail card is pinned to the bottom above the island clearance. It takes the place
        // of the attribution text that shows when nothing is selected.
        if(selected!=null) Surface(Modifier.align(Alignment.BottomCenter).padding(start=12.dp,end=12.dp,bottom=clearance).fillMaxWidth(), shape=androidx.compose.foundation.shape.RoundedCornerShape(28.dp), color=tk.surface, shadowElevation=10.dp) {
            Column(Modifier.padding(20.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) {
                // Close sets selected back to null, which brings the result list back if results
                // remain.
                Row(verticalAlignment=Alignment.Top) { Column(Modifier.weight(1f)) { Text(selected.title, Modifier.semantics{heading()}, color=tk.text, style=MaterialTheme.typography.titleLarge); if(selected.detail.isNotBlank()) Text(selected.detail, color=tk.muted, style=MaterialTheme.typography.bodyMedium) }; IconButton({model.selected=null}, Modifier.size(48.dp)) { RoleIcon("close", "Close place", Modifier, false, tk.muted, 20.dp) } }
                // Directions builds a geo: URI that uses the coordinates as both the point and the
                // query, with the URI-encoded title in parentheses as the label. If no activity
                // handles it, startActivity throws, and runCatching turns that into a notice on
                // the model instead of a crash. The save button label follows isSaved and flips
                // through toggleSave.
                Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) { Button({runCatching{ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${selected.lat},${selected.lon}?q=${selected.lat},${selected.lon}(${Uri.encode(selected.title)})")))}.onFailure{model.notice="No maps app is installed for directions."}}, Modifier.heightIn(min=48.dp), colors=ButtonDefaults.buttonColors(containerColor=tk.action, contentColor=tk.onAction)) { Text("Directions") }; OutlinedButton({model.toggleSave(selected)}, Modifier.heightIn(min=48.dp)) { Text(tr(if(model.isSaved(selected)) "Saved ✓" else "Save place"), color=tk.selected) } }
                TextButton({onRide(selected)}, Modifier.heightIn(min=48.dp)) { RoleIcon("ride", null, Modifier, false, tk.selected, 18.dp); androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp)); Text(tr("Ride there"), color=tk.selected, fontWeight=FontWeight.SemiBold) }
                Text(tr("Directions open in your phone's maps app."), color=tk.muted, style=MaterialTheme.typography.bodySmall)
            }
        }
        // The attribution sits 4dp above the clearance and shows only while no detail card covers
        // the bottom.
        if(selected==null) Text(tr("Map © OpenFreeMap · © OpenStreetMap contributors · Search by Photon"), Modifier.align(Alignment.BottomStart).padding(start=12.dp,bottom=clearance+4.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp)).background(tk.surface.copy(0.8f)).padding(6.dp,2.dp), color=tk.muted, style=MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws one result row at least 56dp tall. Title and detail are each cut to one line with an
 * ellipsis, and a blank detail line is omitted. The click label gives accessibility services an
 * action name that includes the title.
 */
@Composable
internal fun PlaceRow(place: Place, onClick: () -> Unit) { val tk=Momentum.tokens; Row(Modifier.fillMaxWidth().clickable(onClickLabel="Show ${place.title}") { onClick() }.heightIn(min=56.dp).padding(16.dp,8.dp), verticalAlignment=Alignment.CenterVertically) { RoleIcon("maps", null, Modifier, false, tk.selected, 22.dp); Column(Modifier.padding(start=12.dp)) { Text(place.title, color=tk.text, style=MaterialTheme.typography.titleMedium, maxLines=1, overflow=TextOverflow.Ellipsis); if(place.detail.isNotBlank()) Text(place.detail, color=tk.muted, style=MaterialTheme.typography.bodySmall, maxLines=1, overflow=TextOverflow.Ellipsis) } } }

/**
 * Lists model.saved under a heading and an explanation. The empty message appears only once
 * savedLoaded is true, so a list still loading never claims to be empty. Items are keyed by place
 * id so rows keep their identity when one is removed. Remove calls toggleSave, the same call that
 * saves, which removes a place that is already saved. Bottom padding is the island clearance plus
 * 8dp so the last row clears it.
 */
@Composable
private fun SavedPlaces(model: MapsViewModel) { val tk=Momentum.tokens; val g=Geometry.gutter; val bottom=LocalIslandClearance.current; val saved=model.saved; LazyColumn(Modifier.fillMaxSize(), contentPadding=PaddingValues(g,8.dp,g,bottom+8.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) { item { Text(tr("Saved places"), Modifier.semantics{heading()}, color=tk.text, style=MaterialTheme.typography.headlineMedium) }; item { Text(tr("Synced with your Momentum account, so they're on every phone you sign in to."), color=tk.muted, style=MaterialTheme.typography.bodyMedium) }; if(model.savedLoaded&&saved.isEmpty()) item { Text(tr("No saved places yet. Search for a place and tap Save place."), color=tk.muted, style=MaterialTheme.typography.bodyLarge, modifier=Modifier.padding(vertical=16.dp)) }; items(saved.size, key={saved[it].id}) { i -> val place=saved[i]; Row(Modifier.fillMaxWidth().border(1.dp, tk.selected, androidx.compose.foundation.shape.RoundedCornerShape(24.dp)).background(tk.surface,androidx.compose.foundation.shape.RoundedCornerShape(24.dp)).heightIn(min=56.dp).padding(12.dp), verticalAlignment=Alignment.CenterVertically) { RoleIcon("maps", null, Modifier, false, tk.selected, 22.dp); Column(Modifier.weight(1f).padding(12.dp,0.dp)) { Text(place.title, color=tk.text, style=MaterialTheme.typography.titleMedium, maxLines=1, overflow=TextOverflow.Ellipsis); Text(place.detail, color=tk.muted, style=MaterialTheme.typography.bodySmall, maxLines=2, overflow=TextOverflow.Ellipsis) }; TextButton({model.toggleSave(place)}, Modifier.heightIn(min=48.dp), contentPadding=PaddingValues(8.dp,0.dp)) { Text(tr("Remove"), color=tk.selected) } } } } }

/**
 * Hosts one MapView for the composable's lifetime and keeps it in step with the lifecycle, the
 * theme, the pins and the selection.
 */
@Composable
private fun MapCanvas(model: MapsViewModel, dark: Boolean, modifier: Modifier) {
    val ctx = LocalContext.current; val lifecycle = LocalLifecycleOwner.current
    // MapLibre is initialised with the context before a MapView is constructed, inside the same
    // remember block. onCreate gets no saved state, so the view itself restores no camera
    // position.
    val view = remember { MapLibre.getInstance(ctx); MapView(ctx).also { it.onCreate(null) } }
    // Latest pins, read when a freshly set style finishes loading.
    val latestPins = remember { mutableStateOf<List<Place>>(emptyList()) }
    // Forwards start, resume, pause and stop from the hosting lifecycle to the view. If the owner
    // is already started when the effect runs, addObserver delivers the passed start and resume to
    // the observer. Disposal removes the observer and then runs pause, stop and destroy in that
    // order, which leaves the remembered view finished for good.
    DisposableEffect(lifecycle) { val observer = LifecycleEventObserver { _, e -> when(e) { Lifecycle.Event.ON_START -> view.onStart(); Lifecycle.Event.ON_RESUME -> view.onResume(); Lifecycle.Event.ON_PAUSE -> view.onPause(); Lifecycle.Event.ON_STOP -> view.onStop(); else -> Unit } }; lifecycle.lifecycle.addObserver(observer); onDispose { lifecycle.lifecycle.removeObserver(observer); view.onPause(); view.onStop(); view.onDestroy() } }
    // Reruns on each theme change and replaces the whole style, which drops the old pins source
    // and layer. Both are rebuilt in the style-loaded callback and filled from latestPins, not
    // from pins captured when the effect began. The camera jumps to a fixed default only while
    // zoom is below 1, so a user's position survives theme swaps. Rotate gestures are disabled.
    LaunchedEffect(dark) { view.getMapAsync { map -> map.uiSettings.isRotateGesturesEnabled=false; if(map.cameraPosition.zoom<1.0) map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(20.59,78.96),4.0)); map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/${if(dark) "dark" else "liberty"}")) { style -> style.addSource(GeoJsonSource("pins")); style.addLayer(CircleLayer("pins-layer","pins").withProperties(PropertyFactory.circleRadius(9f),PropertyFactory.circleColor(if(dark) "#A77BFF" else "#6740C5"),PropertyFactory.circleStrokeColor("#FFFFFF"),PropertyFactory.circleStrokeWidth(2.5f))); style.getSourceAs<GeoJsonSource>("pins")?.setGeoJson(mapFeatures(latestPins.value)) } } }
    // One pin per coordinate pair.
    val pins = (model.results + model.saved + listOfNotNull(model.selected)).distinctBy { "${it.lat},${it.lon}" }.also { latestPins.value = it }; val selected = model.selected
    // Pins merge results, saved places and the selection in that order and keep the first of each
    // lat,lon string, so a place both found and saved gives one pin. Writing to the source happens
    // only once the style is fully loaded, because the style callback covers the earlier case. The
    // camera goes to the selection at zoom 15, or else to the first result at zoom 11, each over
    // 600 ms. With neither, the camera stays put.
    LaunchedEffect(pins, selected) {
        view.getMapAsync { map -> map.style?.takeIf{it.isFullyLoaded}?.getSourceAs<GeoJsonSource>("pins")?.setGeoJson(mapFeatures(pins)); model.selected?.let { map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.lat,it.lon),15.0), 600) } ?: model.results.firstOrNull()?.let { p -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(p.lat,p.lon),11.0), 600) } }
    }
    // Converts dp to pixels for the logo and attribution margins. The bottom margin is the island
    // clearance plus 30dp, the logo sits 12dp from the left, and the attribution starts 108dp in
    // so it clears the logo. For example, at density 2 with 80dp clearance the bottom margin is
    // 220 px.
    val density = LocalDensity.current; val clearanceDp = LocalIslandClearance.current; val clearance = remember(density, clearanceDp) { with(density) { (clearanceDp + 30.dp).roundToPx() } }; val leftMargin = remember(density) { with(density) { 12.dp.roundToPx() } }; val attributionLeft = remember(density) { with(density) { 108.dp.roundToPx() } }
    // Margins are reapplied only when the bottom pixel value changes. The left values are read
    // from the same composition.
    LaunchedEffect(clearance) { view.getMapAsync { map -> map.uiSettings.setLogoMargins(leftMargin, 0, 0, clearance); map.uiSettings.setAttributionMargins(attributionLeft, 0, 0, clearance) } }
    // The factory returns the remembered view, so recomposition reuses the same MapView rather
    // than building another.
    AndroidView({view}, modifier)
}

/**
 * Builds property-less point features. GeoJSON points take longitude first, unlike LatLng. An
 * empty list yields an empty collection, which clears every pin.
 */
private fun mapFeatures(list: List<Place>): FeatureCollection = FeatureCollection.fromFeatures(list.map { Feature.fromGeometry(Point.fromLngLat(it.lon,it.lat)) })

/**
 * Shows a static page for payment routes. "activity" and "help" each get their own heading and
 * text, and any other value falls through to the payments-not-connected notice with a
 * pending-integration note. The icon follows the same three cases. The content scrolls, is padded
 * at the bottom by the island clearance, and triggers no actions or model calls.
 */
@Composable
fun UpiNotConnected(page: String) {
    val tk=Momentum.tokens; val bottom=LocalIslandClearance.current; Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Geometry.gutter,8.dp).padding(bottom=bottom), verticalArrangement=Arrangement.spacedBy(14.dp)) { RoleIcon(if(page=="activity")"activity" else if(page=="help")"help" else "upi", null, Modifier, false, tk.selected, 40.dp); when(page) { "activity" -> { Text(tr("Activity"), Modifier.semantics{heading()}, color=tk.text, style=MaterialTheme.typography.headlineMedium); Text(tr("No transactions. No payment provider is connected, so there is no history to show."), color=tk.muted, style=MaterialTheme.typography.bodyLarge) }; "help" -> { Text(tr("Help"), Modifier.semantics{heading()}, color=tk.text, style=MaterialTheme.typography.headlineMedium); Text(tr("Momentum will never ask for your UPI PIN in a chat or ordinary form. No financial operation occurs on this screen."), color=tk.text, style=MaterialTheme.typography.bodyLarge) }; else -> { Text(tr("PAYMENTS · CONNECTION PENDING"), color=tk.cyan, style=MaterialTheme.typography.labelMedium); Text(tr("Payments are not connected."), Modifier.semantics{heading()}, color=tk.text, style=MaterialTheme.typography.headlineMedium); Text(tr("Clear actions. Honest status."), color=tk.text, style=MaterialTheme.typography.titleMedium); Row(Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(20.dp)).background(tk.raised).padding(16.dp), horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.Top) { RoleIcon("info", null, Modifier, false, tk.cyan, 20.dp); Text(tr("Provider / account integration pending"), Modifier.padding(start=10.dp), color=tk.text, style=MaterialTheme.typography.bodyMedium) }; Text(tr("Before payment actions appear"), color=tk.text, style=MaterialTheme.typography.titleMedium); Text(tr("No payment provider, balance, UPI address or transaction history is connected. Transfers become available only after a supported provider and account linking are verified."), color=tk.muted, style=MaterialTheme.typography.bodyLarge) } } }
}
