// The test host's part, not the app's: the phone's own HttpURLConnection for the JVM that runs Robolectric.
package app.momentum.stubs

import java.net.URL

/**
 * On a phone `URL.openConnection()` hands out Android's HttpURLConnection (OkHttp inside the platform), which sends
 * PATCH (CoreClient.patch); the JVM's refuses it ("Invalid HTTP method: PATCH"). [install] makes the JVM hand out
 * the platform's own, from Robolectric's android-all, once per JVM, with no change to the app's requests.
 */
object PhoneHttp {
    fun install() {
        if (System.getProperty(KEY) != null) return
        System.setProperty(KEY, "on")
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") com.android.okhttp.HttpHandler() else null }
    }

    private const val KEY = "momentum.phoneHttp"
}
