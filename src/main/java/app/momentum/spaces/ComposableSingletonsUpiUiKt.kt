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
    /**
     * Each val holds one lambda instance, so every list that uses it gets the same object on each
     * recomposition.
     */
    val `lambda$-1265092331`: @Composable LazyItemScope.() -> Unit = {
        DemoBanner()
    }

    val `lambda$1761039152`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Waiting for you")
    }

    val `lambda$369882983`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Pay again")
    }

    val `lambda$-1564323416`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Your requests")
    }

    val `lambda$2113866004`: @Composable LazyItemScope.() -> Unit = {
        DemoBanner()
    }

    val `lambda$504665351`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Done")
        )
    }

    val `lambda$-1050211303`: @Composable LazyItemScope.() -> Unit = {
        DemoBanner()
    }

    val `lambda$503588191`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Done")
        )
    }

    val `lambda$2104659297`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Share")
        )
    }

    val `lambda$-2009871620`: @Composable () -> Unit = {
        Text(
            text = tr("Name, UPI ID or UPI link")
        )
    }

    /**
     * This sample ID skips tr, so it reads the same in every language.
     */
    val `lambda$-1564334309`: @Composable () -> Unit = {
        Text(
            text = "name@momentum"
        )
    }

    val `lambda$-704460819`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Verify and continue")
        )
    }

    val `lambda$1919266095`: @Composable () -> Unit = {
        Text(
            text = "\u20B9",
            fontSize = 32.sp
        )
    }

    val `lambda$-1421826105`: @Composable () -> Unit = {
        Text(
            text = tr("Add a note (optional)")
        )
    }

    /**
     * Unlike the other Done labels, this one is SemiBold. Its RowScope receiver lets it sit inside
     * a row-based button.
     */
    val `lambda$842812210`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Done"),
            fontWeight = FontWeight.SemiBold
        )
    }
}
