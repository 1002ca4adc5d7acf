package app.momentum.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.momentum.stubs.CoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in through AccountRepository and CoreClient against the Core stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val standIn = CoreStandIn().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Every call builds a new repository over the same origin, so a later instance sees only what
     * the vault stored.
     */
    private fun repository() = AccountRepository(CoreClient(standIn.origin), SessionVault(context, standIn.origin))

    @After
    fun stop() = standIn.stop()

    @Test
    fun aSeededMomentumIdSignsIn() = runBlocking {
        val repository = repository()
        repository.start()
        // signIn returns null on success and the message to show on refusal.
        assertNull(repository.signIn("VNW-2048-AV-1001", "amber river morning 2048"))
        val account = (repository.state.value as SessionState.SignedIn).account
        assertEquals("Asha Verma", account.name)
        assertEquals("VNW-2048-AV-1001", account.activeId)
        assertTrue(standIn.read { it.sessions.containsKey(repository.token) })
    }

    @Test
    fun aWrongPasswordIsRefusedAndStaysSignedOut() = runBlocking {
        val repository = repository()
        repository.start()
        val refusal = repository.signIn("VNW-2048-AV-1001", "amber river evening 2048")
        assertEquals("That Momentum ID and password don't match. Check both and try again.", refusal)
        assertTrue(repository.state.value is SessionState.SignedOut)
        assertNull(repository.token)
    }

    @Test
    fun aSavedSessionIsRestoredThenEndedBySignOut() = runBlocking {
        // This repository is never started: it only signs in and leaves its token in the vault for
        // the next instance.
        repository().signIn("VNW-3051-DM-2002", "quiet granite teacher 3051")
        val restored = repository()
        restored.start()
        assertEquals("Dev Malhotra", (restored.state.value as SessionState.SignedIn).account.name)
        restored.signOut()
        assertTrue(restored.state.value is SessionState.SignedOut)
        assertTrue(standIn.read { it.sessions.isEmpty() })
        val later = repository()
        later.start()
        assertTrue(later.state.value is SessionState.SignedOut)
    }

    @Test
    fun aSavedSessionWithCoreDownIsUnreachable() = runBlocking {
        repository().signIn("VNW-2048-AV-1001", "amber river morning 2048")
        val repository = repository()
        standIn.stop()
        repository.start()
        assertTrue(repository.state.value is SessionState.Unreachable)
    }
}
