/*
 * Keeps label lambdas that each pass an English string through tr and show the result in a
 * Material 3 Text. Most take a RowScope receiver, so they can only be invoked inside a RowScope,
 * for example a Row's content.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.momentum.design.tr

/**
 * Because the lambdas are vals of an object, each is built once on first access and the same
 * instance is handed to every caller.
 */
internal object ComposableSingletonsPhoneUi {
    val yourPasswordLabel: @Composable () -> Unit = {
        Text(text = tr("Your password"))
    }

    /**
     * The RowScope receiver fits slots that lay content out in a row. yourPasswordLabel and
     * updateAvailableLabel take no receiver.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Cancel"))
    }

    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Try again"))
    }

    val checkForUpdatesLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Check for updates"))
    }

    val downloadAndInstallLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Download and install"))
    }

    val allowInstallsLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Allow installs from Spaces"))
    }

    val updateAvailableLabel: @Composable () -> Unit = {
        Text(text = tr("Update available"))
    }

    val laterLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Later"))
    }

    val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr("Update now"))
    }
}
