package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.momentum.design.tr

/**
 * Each lambda is built once with this object, so callers always share one instance. Labels still
 * pass through tr on every composition.
 */
internal object ComposableSingletonsPhoneUi {
    val `lambda-1`: @Composable () -> Unit = {
        Text(text = tr("Your password"))
    }

    /**
     * The RowScope receiver fits slots that lay content out in a row. lambda-1 and lambda-7 take
     * no receiver.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Cancel"))
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Try again"))
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Check for updates"))
    }

    val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Download and install"))
    }

    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Allow installs from Spaces"))
    }

    val `lambda-7`: @Composable () -> Unit = {
        Text(text = tr("Update available"))
    }

    val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Later"))
    }

    val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Update now"))
    }
}
