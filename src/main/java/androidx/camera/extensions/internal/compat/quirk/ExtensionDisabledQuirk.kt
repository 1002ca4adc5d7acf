/*
 * Flags extension modes to turn off on one device: load matches brand and model
 * case-insensitively, and shouldDisableExtension returns true only for modes 1 and 4 on camera
 * "0".
 */
package androidx.camera.extensions.internal.compat.quirk

import android.os.Build
import androidx.camera.core.impl.Quirk

/**
 * Disable extension for specific devices and CameraId/ExtensionMode
 * combinations if they don't work correctly.
 */
public class ExtensionDisabledQuirk : Quirk {
    public fun shouldDisableExtension(cameraId: String, extensionMode: Int): Boolean {
        when (cameraId) {
            "0" -> {
                if (extensionMode == 1 || extensionMode == 4) {
                    return true
                }
            }

            else -> return false
        }
        // Reached only for camera "0" with a mode other than 1 or 4.
        return false
    }

    public companion object {
        @JvmStatic
        public fun load(): Boolean {
            return ("Samsung".equals(Build.BRAND, ignoreCase = true) &&
                    "SM-A528B".equals(Build.MODEL, ignoreCase = true))
        }
    }
}
