package app.momentum.spaces

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import app.momentum.stubs.CoreStandIn

/**
 * The one Core stand-in of a test run. BuildConfig reads its origin once per class loader, so every
 * test that starts the app shares it and resets it before the activity starts.
 */
object TestCore {
    val standIn: CoreStandIn = CoreStandIn().start().also {
        System.setProperty("momentum.core", it.origin)
        System.setProperty("momentum.watch", it.origin)
    }

    fun fresh(): CoreStandIn = standIn.also { it.reset() }
}

/** Waits (up to 15 s of real time, the stand-in answers on other threads) until [text] shows. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
