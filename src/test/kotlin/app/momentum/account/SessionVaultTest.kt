/*
 * Tests that SessionVault keeps a token and a DeviceRecord per origin, so a new instance for the
 * same origin reads back what an earlier one wrote while another origin sees nothing. clear ends
 * only the token; the device record stays until forgetDevice.
 */
package app.momentum.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SessionVault keeps one origin's token and device record across instances. */
@RunWith(RobolectricTestRunner::class)
class SessionVaultTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val origin = "https://api.service.example"
    private val record = DeviceRecord("DEV-ABCD-2345", "0f8e3c8a-1b2c-4d5e-8f90-a1b2c3d4e5f6", "VNW-1234-AB-5678", "momentum-device-x")

    @Test
    fun aTokenAndDeviceRecordOutliveTheInstanceThatWroteThem() {
        SessionVault(context, origin).apply { write("token-1"); saveDevice(record) }
        val again = SessionVault(context, origin)
        assertEquals("token-1", again.read())
        assertEquals(record, again.device())
        // Two instances built from one origin report the same originTag.
        assertEquals(SessionVault(context, origin).originTag, again.originTag)
        // Storage is separate per origin, so a different origin reads no token.
        assertNull(SessionVault(context, "https://api.other.example").read())
    }

    @Test
    fun clearDropsTheTokenButKeepsTheDeviceUntilForgotten() {
        // All three calls run on one instance before a new one reads, so only stored state is
        // checked.
        SessionVault(context, origin).apply { write("token-2"); saveDevice(record); clear() }
        val again = SessionVault(context, origin)
        assertNull(again.read())
        assertEquals(record, again.device())
        again.forgetDevice()
        assertNull(SessionVault(context, origin).device())
    }
}
