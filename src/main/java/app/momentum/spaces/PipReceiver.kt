package app.momentum.spaces

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Passes the floating-video control action in the "do" extra to [Pip.control]. */
internal class PipReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Does nothing if the intent has no "do" extra or no control callback is set.
        i.getStringExtra("do")?.let { Pip.control?.invoke(it) }
    }
}
