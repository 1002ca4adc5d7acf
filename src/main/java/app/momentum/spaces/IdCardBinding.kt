package app.momentum.spaces

import app.momentum.account.Account

/** binds the id card view model to the core client, if there is one. */
internal suspend fun syncIdCard(profiles: ProfileViewModel, vm: IdCardViewModel, account: Account) {
    // with no core client the view model is left unbound.
    profiles.coreClient?.let { vm.bind(it, { profiles.sessionToken() }, account) }
}
