/*
 * Shows a ride on a MapLibre map: pickup, destination, driver, the rider's own position and a
 * route line, all held in two GeoJSON sources. The composable creates one MapView and forwards
 * host lifecycle events to it until it leaves the composition. One effect reloads the style
 * whenever the dark flag changes, which also rebuilds the sources and layers. A second effect
 * pushes new ride data into the sources and moves the camera. Both effects funnel their data
 * through applyToStyle, which only writes into sources that already exist.
 */
package app.momentum.ride

import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.momentum.account.RideLocation
import app.momentum.account.RidePlace
import app.momentum.design.Momentum
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Ride live map: pickup, destination, the driver's position, and a polyline of
 * the route, on OpenFreeMap vector tiles. The style follows the theme's dark flag.
 */
@Composable
fun RideMap(
    pickup: RidePlace?,
    destination: RidePlace?,
    driver: RideLocation?,
    route: List<Pair<Double, Double>>,
    modifier: Modifier = Modifier,
    /** The rider's own live position; a blue dot appears when provided. */
    me: Pair<Double, Double>? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val isDark = Momentum.tokens.isDark

    // MapLibre must be initialised before any MapView is built; remember keeps a single view for
    // the life of this composition, created with no saved state.
    val mapView = remember {
        MapLibre.getInstance(context)
        MapView(context).also { it.onCreate(null) }
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            mapView.onStart(); mapView.onResume()
        }
        // The observer is removed before teardown so no late event reaches the view after
        // onDestroy; the remembered view cannot be used again after this.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onPause(); mapView.onStop(); mapView.onDestroy()
        }
    }

    // Holds (lat, lon) pairs, route included, so the camera frames the whole path and not just the
    // markers.
    val allPoints = buildList {
        pickup?.let { add(it.lat to it.lon) }
        destination?.let { add(it.lat to it.lon) }
        driver?.let { add(it.lat to it.lon) }
        me?.let { add(it) }
        addAll(route)
    }
    // The style-load callback can run after several recompositions, so it reads the newest data
    // through this state instead of the values the isDark effect captured.
    val applyLatest = rememberUpdatedState({ s: Style -> applyToStyle(pickup, destination, driver, me, route, s) })

    // (Re)load the style when the theme flips, then add the route and point layers.
    LaunchedEffect(isDark) {
        mapView.getMapAsync { map ->
            map.uiSettings.isRotateGesturesEnabled = false
            val style = if (isDark) "dark" else "liberty"
            // Setting a style drops all earlier sources and layers, so both are added again on
            // every theme change.
            map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/$style")) { s ->
                s.addSource(GeoJsonSource(ROUTE_SOURCE))
                s.addSource(GeoJsonSource(POINTS_SOURCE))
                // Added before the circle layer so the markers draw on top of the line.
                s.addLayer(
                    LineLayer("ride-route-line", ROUTE_SOURCE).withProperties(
                        PropertyFactory.lineColor(if (isDark) "#A77BFF" else "#6740C5"),
                        PropertyFactory.lineWidth(5f),
                        PropertyFactory.lineOpacity(0.9f),
                    ),
                )
                // With no matching stop, kind falls back to radius 8 and the violet color, which
                // is how destination points are drawn.
                s.addLayer(
                    CircleLayer("ride-points-layer", POINTS_SOURCE).withProperties(
                        PropertyFactory.circleRadius(
                            Expression.match(
                                Expression.get("kind"),
                                Expression.literal(8f),
                                Expression.stop("driver", 10f),
                            ),
                        ),
                        PropertyFactory.circleColor(
                            Expression.match(
                                Expression.get("kind"),
                                Expression.color(Color.parseColor("#9167FF")),
                                Expression.stop("pickup", Expression.color(Color.parseColor("#2FBF71"))),
                                Expression.stop("driver", Expression.color(Color.parseColor("#17B8D0"))),
                                Expression.stop("me", Expression.color(Color.parseColor("#5B9DFF"))),
                            ),
                        ),
                        PropertyFactory.circleStrokeColor("#FFFFFF"),
                        PropertyFactory.circleStrokeWidth(2.5f),
                    ),
                )
                // Fills the new, empty sources at once, so a theme switch does not leave the map
                // blank until the ride data next changes.
                applyLatest.value(s)
            }
        }
    }

    // Keep layers in step with the ride data and frame all points with padding.
    LaunchedEffect(pickup, destination, driver, route, me) {
        // While a style is still loading this skips the update; the load callback then applies the
        // data through applyLatest.
        mapView.getMapAsync { map ->
            map.style?.takeIf { it.isFullyLoaded }?.let { applyToStyle(pickup, destination, driver, me, route, it) }
            when {
                // Two or more points are framed together with 120 px padding over 500 ms; any
                // exception from the bounds update is swallowed and the camera stays where it was.
                allPoints.size >= 2 -> {
                    val bounds = LatLngBounds.Builder().apply {
                        allPoints.forEach { include(LatLng(it.first, it.second)) }
                    }
                    runCatching { map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 120), 500) }
                }
                // Exactly one point centres the camera on it at zoom 14.5.
                allPoints.isNotEmpty() -> map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(allPoints.first().first, allPoints.first().second), 14.5),
                    500,
                )
                // With no points, the camera moves only if it has never been placed (zoom still
                // below 1), so an existing view is left as it is.
                map.cameraPosition.zoom < 1.0 ->
                    // Nothing to show yet: seat the camera over Bangalore.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(12.9716, 77.5946), 11.0))
            }
        }
    }

    AndroidView(factory = { mapView }, modifier = modifier)
}

/**
 * applyToStyle looks these sources up by the same literal strings, so both places must change
 * together.
 */
private const val ROUTE_SOURCE = "ride-route"
private const val POINTS_SOURCE = "ride-points"

/**
 * GeoJSON puts longitude first; the kind property feeds the radius and color match expressions.
 */
private fun pointFeature(lat: Double, lon: Double, kind: String): Feature =
    Feature.fromGeometry(Point.fromLngLat(lon, lat)).apply { addStringProperty("kind", kind) }

/**
 * Lookups that return null turn the writes into no-ops, so calling this before the sources exist
 * does nothing.
 */
private fun applyToStyle(
    pickup: RidePlace?,
    destination: RidePlace?,
    driver: RideLocation?,
    me: Pair<Double, Double>?,
    route: List<Pair<Double, Double>>,
    style: Style,
) {
    val points = buildList {
        pickup?.let { add(pointFeature(it.lat, it.lon, "pickup")) }
        destination?.let { add(pointFeature(it.lat, it.lon, "destination")) }
        driver?.let { add(pointFeature(it.lat, it.lon, "driver")) }
        me?.let { add(pointFeature(it.first, it.second, "me")) }
    }
    style.getSourceAs<GeoJsonSource>("ride-points")?.setGeoJson(FeatureCollection.fromFeatures(points))

    // A line needs at least two positions, so a shorter route clears the line instead of drawing
    // it.
    val routeFc = if (route.size < 2) {
        FeatureCollection.fromFeatures(emptyList<Feature>())
    } else {
        // (lat, lon) ➜ GeoJSON [lon, lat].
        val coords = route.map { Point.fromLngLat(it.second, it.first) }
        FeatureCollection.fromFeature(Feature.fromGeometry(LineString.fromLngLats(coords)))
    }
    style.getSourceAs<GeoJsonSource>("ride-route")?.setGeoJson(routeFc)
}
