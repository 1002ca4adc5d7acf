/*
 * Tests how AccountSignals.refusal turns a status, a message and an optional code into a refusal
 * whose code and message the app reads, while setting shared signals as a side effect:
 * resetRequired and minorLocked flags, and a paused map from action to end time. The signals live
 * in one shared object, so every test begins from clear(). A 403 whose message is exactly a pause
 * sentence gets a derived code and a recorded end, which pausedUntil then answers for a given now.
 */
package app.momentum.account

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** AccountSignals.refusal: the codes and the 403 pause sentences that steer the app. */
class AccountSignalsTest {
    /**
     * AccountSignals is shared, so without this a flag or pause set by one test would still be set
     * in the next.
     */
    @Before
    fun reset() = AccountSignals.clear()

    @Test
    fun passwordResetAndMinorLockCodesRaiseTheirSignals() {
        val reset = AccountSignals.refusal(403, "Reset your password.", "password_reset_required")
        assertEquals("password_reset_required", reset.code)
        assertEquals("Reset your password.", reset.message)
        assertTrue(AccountSignals.resetRequired.value)
        assertFalse(AccountSignals.minorLocked.value)
        AccountSignals.refusal(403, "Locked.", "minor_locked")
        assertTrue(AccountSignals.minorLocked.value)
        AccountSignals.clear()
        assertFalse(AccountSignals.resetRequired.value || AccountSignals.minorLocked.value)
    }

    @Test
    fun aPaused403SentenceRecordsThePauseUntilItsMinute() {
        // The code is null, yet the refusal still gets one, taken from the sentence's action:
        // posting gives posting_paused.
        val error = AccountSignals.refusal(403, "Posting is paused on your account until 2031-05-06 07:08 UTC.", null)
        val until = Instant.parse("2031-05-06T07:08:00Z").toEpochMilli()
        assertEquals("posting_paused", error.code)
        assertEquals(mapOf(AccountSignals.POST to until), AccountSignals.paused.value)
        // The pause lasts through its own minute: at now equal to the end the end is returned, and
        // one minute later (until + 60_000) the answer is null.
        assertEquals(until, AccountSignals.pausedUntil(AccountSignals.POST, now = until))
        assertNull(AccountSignals.pausedUntil(AccountSignals.POST, now = until + 60_000))
    }

    @Test
    fun aPauseUntilLiftedHasNoEnd() {
        // An empty code is handled like null here, so the code again comes from the sentence.
        val error = AccountSignals.refusal(403, "Messaging is paused on your account until Momentum lifts it.", "")
        assertEquals("messaging_paused", error.code)
        // UNTIL_LIFTED comes back even at a now just below Long.MAX_VALUE, so no clock value ends
        // this pause.
        assertEquals(AccountSignals.UNTIL_LIFTED, AccountSignals.pausedUntil(AccountSignals.MESSAGE, now = Long.MAX_VALUE - 1))
    }

    @Test
    fun onlyAnExact403SentenceCountsAsAPause() {
        val sentence = "Posting is paused on your account until Momentum lifts it."
        // Near misses record no pause: status 400, extra text after the sentence, and an end that
        // is neither a time nor the lifted wording.
        assertEquals(sentence, AccountSignals.refusal(400, sentence, null).message)
        AccountSignals.refusal(403, "$sentence Appeal here.", null)
        AccountSignals.refusal(403, "Posting is paused on your account until tomorrow.", null)
        assertTrue(AccountSignals.paused.value.isEmpty())
        // The four-letter string "null" is not taken as a code, so this refusal's code is null.
        assertNull(AccountSignals.refusal(500, "Oops.", "null").code)
    }
}
