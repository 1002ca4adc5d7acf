/*
 * Binds the feature view models in this package to the account view model's repository and, for
 * most, its core, plus the signed-in account. It then sets process-wide state: the vault flag,
 * mode widgets, notifications and push registration.
 */
package app.momentum.spaces

import app.momentum.account.SessionState

internal fun bindSignedIn(
    inbox: InboxViewModel,
    vm: AccountViewModel,
    s: SessionState,
    social: SocialViewModel,
    modes: ModesViewModel,
    watch: WatchViewModel,
    maps: MapsViewModel,
    ride: RideViewModel,
    profiles: ProfileViewModel,
    upi: UpiViewModel,
    calls: CallsViewModel,
    activity: MainActivity,
    ads: AdsViewModel,
    workspace: WorkspaceViewModel,
    connect: ConnectViewModel,
    security: SecurityViewModel,
    phone: PhoneViewModel,
) {
    // The cast throws if the session is not SignedIn, and it smart-casts s so later lines read
    // s.account directly.
    inbox.bind(vm.repository, vm.core, (s as SessionState.SignedIn).account)
    social.bind(vm.repository, vm.core, s.account)
    modes.bind(vm.repository, vm.core, s.account)
    watch.bind(vm.repository, s.account)
    maps.bind(vm.repository, vm.core, s.account)
    ride.bind(vm.repository, vm.core, s.account)
    // This comes after social.bind, so profiles, and later ads, workspace and connect, receive a
    // social model that is already bound.
    profiles.bind(vm.repository, vm.core, s.account, social)
    upi.bind(vm.repository, s.account)
    calls.bind(vm.repository, vm.core, s.account)
    // A caller's name comes from the chat with them.
    calls.nameFor = { route -> inbox.conversations.firstOrNull { !it.isGroup && it.route == route }?.title }
    SessionVaultPresent.signedIn = true
    // Point the mode widgets at the signed-in account.
    ModesWidget.signedIn(activity.applicationContext, s.account.userId)
    SpacesNotifications.schedule(activity)
    MomentumPush.register(activity)
    ads.bind(vm.repository, s.account, social)
    workspace.bind(vm.repository, vm.core, s.account, social)
    connect.bind(vm.repository, vm.core, s.account, social)
    security.bind(vm.repository, vm.core, s.account)
    // The phone view model stays unbound unless the devices release gate is on.
    if (ReleaseGates.devices) phone.bind(vm.repository, vm.core, s.account)
}
