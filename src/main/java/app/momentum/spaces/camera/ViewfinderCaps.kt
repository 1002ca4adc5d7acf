package app.momentum.spaces.camera

import android.content.Context
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.momentum.account.CameraCaps

/** Capability probe for the current lens. */
internal fun probeViewfinderCaps(ctx: Context, provider: ProcessCameraProvider, ext: State<ExtensionsManager?>, facing: MutableState<String?>): CameraCaps? = CameraProbe.probe(ctx, provider, ext.value, facing.value ?: "back")
