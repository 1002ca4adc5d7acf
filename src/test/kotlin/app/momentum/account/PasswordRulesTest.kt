package app.momentum.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** PasswordRules: a long passphrase passes; empty, short, malformed and well-known ones don't. */
class PasswordRulesTest {
    @Test
    fun acceptsLongPassphrasesCountedInCodePoints() {
        assertNull(PasswordRules.problem("amber river morning 2048"))
        // Fifteen emoji are thirty UTF-16 chars but fifteen code points: exactly the minimum.
        assertNull(PasswordRules.problem("\uD83D\uDE00".repeat(15)))
        assertNull(PasswordRules.problem("x".repeat(PasswordRules.MAX)))
    }

    @Test
    fun rejectsEmptyShortMalformedAndCommonPasswords() {
        assertEquals("Choose a password.", PasswordRules.problem(""))
        assertNotNull(PasswordRules.problem("fourteen chars"))
        assertNotNull(PasswordRules.problem("\uD83D\uDE00".repeat(14)))
        assertNotNull(PasswordRules.problem("x".repeat(PasswordRules.MAX + 1)))
        assertNotNull(PasswordRules.problem("long enough but\u0007 has a bell"))
        assertNotNull(PasswordRules.problem("a lone surrogate \uD800 inside"))
        assertEquals(
            "This password is too common or compromised. Please choose a different one.",
            PasswordRules.problem("correct horse battery staple"),
        )
    }
}
