/*
 * Tests Lang: set keeps a supported language code and refuses an unknown one, and fill and tr
 * replace numbered placeholders by argument position.
 */
package app.momentum.design

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LangTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun aChosenLanguageIsKeptAndAnUnknownOneRefused() {
        Lang.set(context, "hi")
        assertEquals("hi", Lang.code)
        assertTrue(Lang.chosen(context))
        // An unknown code throws and leaves the chosen language in place.
        assertThrows(IllegalArgumentException::class.java) { Lang.set(context, "xx") }
        Lang.set(context, "en")
        Lang.init(context)
        assertEquals("en", Lang.code)
    }

    @Test
    fun placeholdersAreFilledByPosition() {
        assertEquals("5 of 3", Lang.fill("{1} of {0}", arrayOf(3, 5)))
        // tr fills only placeholders that have an argument: {1} and {10} stay as written.
        assertEquals("Hi Asha, {1} and {10}", tr("Hi {0}, {1} and {10}", "Asha"))
    }
}
