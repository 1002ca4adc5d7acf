/*
 * Fetches the connect mode's "profile" home via modes; unlike loadApplications, any exception from
 * modes.home reaches the caller.
 */
package app.momentum.spaces

import app.momentum.account.ModeHome

suspend fun ConnectViewModel.loadProfile(): ModeHome =
    modes.home("connect", "profile")
