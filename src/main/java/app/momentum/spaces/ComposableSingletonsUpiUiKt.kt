/*
 * Each value is a composable lambda built once, when the object is first used, so callers reuse
 * one instance instead of creating a new lambda on every recomposition. The receiver type decides
 * where a value fits: LazyItemScope lambdas go into lazy list item calls, RowScope lambdas into
 * row-shaped content slots such as button bodies, and lambdas with no receiver into plain slots
 * like text field labels and placeholders.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.momentum.design.tr

/**
 * Shared composable lambdas for the UPI request screens: list headers, demo banners,
 * button labels and text field placeholders.
 */
internal object ComposableSingletonsUpiUiKt {
    val demoBannerItem: @Composable LazyItemScope.() -> Unit = {
        DemoBanner()
    }

    /**
     * The title string goes to SectionTitle as is, without the tr call the button labels use.
     */
    val waitingForYouHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Waiting for you")
    }

    val payAgainHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Pay again")
    }

    val yourRequestsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Your requests")
    }

    /**
     * Draws the same banner as demoBannerItem but is a separate lambda instance.
     */
    val demoBannerItem2: @Composable LazyItemScope.() -> Unit = {
        DemoBanner()
    }

    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Done")
        )
    }

    val demoBannerItem3: @Composable LazyItemScope.() -> Unit = {
        DemoBanner()
    }

    val doneLabel2: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Done")
        )
    }

    val shareLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Share")
        )
    }

    val nameOrUpiIdLabel: @Composable () -> Unit = {
        Text(
            text = tr("Name, UPI ID or UPI link")
        )
    }

    /**
     * A literal sample ID, not passed through tr.
     */
    val sampleUpiIdPlaceholder: @Composable () -> Unit = {
        Text(
            text = "name@momentum"
        )
    }

    val verifyAndContinueLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Verify and continue")
        )
    }

    /**
     * Unicode escape for the Indian rupee sign, drawn at 32 sp.
     */
    val rupeeSymbol: @Composable () -> Unit = {
        Text(
            text = "\u20B9",
            fontSize = 32.sp
        )
    }

    val addNoteLabel: @Composable () -> Unit = {
        Text(
            text = tr("Add a note (optional)")
        )
    }

    /**
     * Differs from doneLabel and doneLabel2 only in its SemiBold weight.
     */
    val boldDoneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Done"),
            fontWeight = FontWeight.SemiBold
        )
    }
}
