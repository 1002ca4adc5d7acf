/*
 * Tests MomentumIdRules: canonical trims and upper-cases an ID, isCurrent accepts both the short
 * and the longer form, and problem returns the first message to show for an ID and password pair,
 * or null when both pass.
 */
package app.momentum.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** MomentumIdRules: the canonical VNW form, the founder form, and legacy NW numbers refused. */
class MomentumIdRulesTest {
    private val password = "amber river morning 2048"

    @Test
    fun canonicalFormIsTrimmedAndUpperCased() {
        assertEquals("VNW-1234-AB-5678", MomentumIdRules.canonical("  vnw-1234-ab-5678 "))
        assertTrue(MomentumIdRules.isCurrent(" vnw-1234-ab-5678"))
        assertNull(MomentumIdRules.problem("vnw-1234-ab-5678", password))
        // A first number group of five digits fails, so the group width is fixed.
        assertFalse(MomentumIdRules.isCurrent("VNW-12345-AB-5678"))
        // A digit in the letter pair fails and the message shows the expected shape.
        assertEquals(
            "That doesn't look like a Momentum ID. It looks like VNW-1234-AB-5678.",
            MomentumIdRules.problem("VNW-1234-A1-5678", password),
        )
    }

    @Test
    fun founderFormIsCurrentExceptAZeroTail() {
        assertTrue(MomentumIdRules.isCurrent("VNW-1234-AB-FE-K9X-5678"))
        // The longer form refuses an all-zero last group, while the short form accepts one.
        assertFalse(MomentumIdRules.isCurrent("VNW-1234-AB-FE-K9X-0000"))
        assertTrue(MomentumIdRules.isCurrent("VNW-1234-AB-0000"))
    }

    @Test
    fun legacyNwNumbersAreRefusedWithTheirOwnMessage() {
        val legacy = "Use your current Momentum ID (VNW-…). Previous NW numbers stay in your private history."
        assertEquals(legacy, MomentumIdRules.problem("NW-123456", password))
        // A bare number, even padded with spaces, counts as legacy and gets the same message as
        // the NW- prefix.
        assertEquals(legacy, MomentumIdRules.problem(" 123456 ", password))
        assertFalse(MomentumIdRules.isCurrent("nw-123456"))
    }

    @Test
    fun passwordIsCheckedAfterTheId() {
        // The ID is checked first: with both fields blank, only the ID message comes back.
        assertEquals("Enter your current Momentum ID.", MomentumIdRules.problem(" ", ""))
        assertEquals("Enter your password.", MomentumIdRules.problem("VNW-1234-AB-5678", ""))
    }
}
