package app.momentum.spaces.camera

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import java.util.concurrent.ExecutorService

/** Unbind the camera and stop the analyzer thread when the viewfinder leaves the tree. */
class ViewfinderProviderDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val analysisExecutor: ExecutorService,
    private val providerDelegate: State<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Unbinding first stops frames reaching the analyzer. A failure here is swallowed, so the
        // executor shutdown still runs.
        runCatching { providerDelegate.value?.unbindAll() }
        // Queued analysis tasks still finish, but no new ones are accepted.
        analysisExecutor.shutdown()
    }
}
