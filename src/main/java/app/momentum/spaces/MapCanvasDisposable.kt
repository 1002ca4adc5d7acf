package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

/**
 * Removes the lifecycle [observer] from [owner] when the composition leaves, then tears the
 * [mapView] down: pause, stop, destroy.
 */
internal class MapCanvasDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before teardown so no later lifecycle event reaches it while the
        // map is destroyed.
        owner.lifecycle.removeObserver(observer as LifecycleObserver)
        // Pause, stop, destroy runs in order, with destroy last.
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
