/*
 * Checks that E2EKeys, built from a context and a user id, reloads the same key pair in a second
 * instance, and that keys derived with E2E.chatKey on each side open what the other side sealed.
 * It then walks the rule rememberPeer uses to accept a peer key, by sequence number and key bytes,
 * and how the changed and verified marks and the older key survive into a new instance.
 */
package app.momentum.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** E2EKeys keeps this phone's key and adopts only newer, different peer keys. */
@RunWith(RobolectricTestRunner::class)
class E2EKeysTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val user = "0f8e3c8a-1b2c-4d5e-8f90-a1b2c3d4e5f6"

    @Test
    fun theKeyPairIsKeptAndAgreesWithAPeer() {
        val mine = E2EKeys(context, user)
        val again = E2EKeys(context, user)
        assertArrayEquals(mine.publicKey, again.publicKey)
        val peer = E2E.newKeyPair()
        // chatKey takes the own private key, the own public key and the peer's public key; both
        // sides must reach the same key for open to return "hello".
        val key = E2E.chatKey(again.pair.private, again.publicKey, peer.public.encoded)
        val theirs = E2E.chatKey(peer.private, peer.public.encoded, mine.publicKey)
        assertEquals("hello", E2E.open(theirs, E2E.seal(key, "hello")))
    }

    @Test
    fun aPeerKeyIsReplacedOnlyByANewerDifferentOne() {
        val keys = E2EKeys(context, user)
        val first = E2E.newKeyPair().public.encoded
        val second = E2E.newKeyPair().public.encoded
        // The first key for r1 is taken; the same key with a higher sequence, or a different key
        // with a lower one, is refused with false.
        assertTrue(keys.rememberPeer("r1", first, 10))
        assertFalse(keys.rememberPeer("r1", first, 11))
        assertFalse(keys.rememberPeer("r1", second, 9))
        keys.setVerified("r1", true)
        assertFalse(keys.changed("r1"))
        assertTrue(keys.rememberPeer("r1", second, 12))
        val again = E2EKeys(context, user)
        assertArrayEquals(second, again.peerKey("r1"))
        assertEquals(12L, again.peerSeq("r1"))
        // Adopting a newer key keeps the replaced one in peerKeys, sets changed and clears the
        // earlier verified mark.
        assertArrayEquals(first, again.peerKeys("r1").single())
        assertTrue(again.changed("r1"))
        assertFalse(again.verified("r1"))
    }
}
