package app.momentum.account

import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * CoreClient refuses origins and paths it must not use, before any connection is made.
 * Robolectric only because a coroutine failure outside the sandbox makes kotlinx.coroutines load
 * the un-shadowed android.os.Build, which then fails for every later Robolectric test in the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class CoreClientTest {
    private val core = CoreClient("https://core.invalid")

    private fun refused(call: suspend () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { runBlocking { call() } }
    }

    @Test
    fun originMustBeHttpsOrLocalHttpWithNothingButHostAndPort() {
        for (origin in listOf("http://api.example.com", "http://192.168.1.5:8080", "ftp://127.0.0.1",
                "https://core.example/api", "https://core.example?x=1", "https://me@core.example")) {
            assertThrows(origin, IllegalArgumentException::class.java) { CoreClient(origin) }
        }
        for (origin in listOf("https://core.example", "http://127.0.0.1:8080", "http://localhost", "http://10.0.2.2:3000")) {
            assertEquals(origin, CoreClient(origin).origin)
        }
    }

    @Test
    fun jsonCallsOnlyGoToApiPathsWithSafeHeaders() {
        refused { core.get("/v2/me") }
        refused { core.post("https://elsewhere.example/api/x", JSONObject()) }
        refused { core.delete("api/v2/x", JSONObject()) }
        refused { core.get("/api/me", headers = mapOf("Authorization" to "Bearer x")) }
        refused { core.get("/api/me", headers = mapOf("X-Academic-Role" to "admin\r\nX-Evil: 1")) }
        // Nothing listens on loopback port 1: a call that passes the checks fails as offline (status 0).
        val offline = assertThrows(CoreError::class.java) { runBlocking { CoreClient("http://127.0.0.1:1").get("/api/me") } }
        assertEquals(0, offline.status)
    }

    @Test
    fun rawTransfersOnlyTakeTheirOwnPathShapes() {
        refused { core.bytes("/api/v2/account", "t", 1024) }
        refused { core.bytes("/media/../api/me.jpg", "t", 1024) }
        refused { core.download("/api/v2/app/releases/x/apk", "t", File("unused"), 10) }
        refused { core.putChunk("/api/v2/files/uploads/not-a-uuid/chunks/1", ByteArray(1), 1, "t") }
        refused { core.putChunk("/api/v2/files/uploads/${"a".repeat(36)}/chunks/123456", ByteArray(1), 1, "t") }
        refused { core.saveTo("/api/v2/account/exports/../download", "t", ByteArrayOutputStream()) }
    }
}
