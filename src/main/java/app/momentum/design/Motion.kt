/*
 * Decides whether the system allows animation and uses that flag to gate a brief scale pop on
 * content. LocalMotionAllowed defaults to true, so confirmedPop animates unless a provider
 * supplies false, such as the value from rememberSystemMotionAllowed.
 */
package app.momentum.design

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext

val LocalMotionAllowed: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

@Composable
fun rememberSystemMotionAllowed(): Boolean {
  // Motion is off when the system animator duration scale is set to zero.
  fun read(resolver: ContentResolver): Boolean {
    // A missing setting falls back to 1f, so motion counts as allowed; any positive scale, such as
    // 0.5, also allows it.
    return Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
  }

  val resolver = LocalContext.current.contentResolver
  // Keyed on the resolver, so a new resolver gets a fresh read, and observer writes recompose
  // callers.
  val scale = remember(resolver) { mutableStateOf(read(resolver)) }
  DisposableEffect(resolver) {
    val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
      override fun onChange(selfChange: Boolean) {
        scale.value = read(resolver)
      }
    }
    resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
    // Unregistering on dispose keeps the observer from outliving the composition.
    onDispose { resolver.unregisterContentObserver(observer) }
  }
  return scale.value
}

// Briefly scales the content up and back whenever the key changes, if motion is allowed.
@Composable
fun Modifier.confirmedPop(key: Any?): Modifier {
  val allowed = LocalMotionAllowed.current
  val scale = remember { Animatable(1f) }
  val previous = remember { mutableStateOf(key) }
  LaunchedEffect(key, allowed) {
    // On first launch previous equals key, so nothing pops; a change in allowed alone also leaves
    // changed false.
    val changed = previous.value != key
    previous.value = key
    scale.snapTo(1f)
    if (allowed && changed) {
      try {
        // A critically damped spring rises to 1.18 without overshoot before the second spring
        // settles back to 1.
        scale.animateTo(1.18f, spring(dampingRatio = 1f, stiffness = 3800f))
        scale.animateTo(1f, MomentumSprings.fastSpatial())
      } finally {
        scale.snapTo(1f)
      }
    }
  }
  // Reading scale inside the layer block updates the layer each frame without recomposing.
  return graphicsLayer {
    scaleX = scale.value
    scaleY = scale.value
  }
}
