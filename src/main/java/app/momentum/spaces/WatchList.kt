/*
 * Holds one watch page with its loading flag and error message.
 */
package app.momentum.spaces

import app.momentum.account.WatchPage

data class WatchList(
    val page: WatchPage? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
