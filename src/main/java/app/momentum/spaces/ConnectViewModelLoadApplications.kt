/*
 * Fetches the items of the connect "applications" home, returning an empty list instead of
 * throwing when the call or item access fails.
 */
package app.momentum.spaces

import app.momentum.account.ModeRecord

suspend fun ConnectViewModel.loadApplications(): List<ModeRecord> =
    runCatching { modes.home("connect", "applications").items }.getOrElse { emptyList() }
