package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the shell's lifecycle observer when the effect leaves composition. */
class ShellOnDispose(
    private val shellLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult { override fun dispose() { shellLifecycle.removeObserver(observer) } }
