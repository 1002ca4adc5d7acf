/*
 * Fetches the connect mode's "all" home via modes; any exception it throws is not caught here.
 */
package app.momentum.spaces

import app.momentum.account.ModeHome

suspend fun ConnectViewModel.loadAll(): ModeHome =
    modes.home("connect", "all")
