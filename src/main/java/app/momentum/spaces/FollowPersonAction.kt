/*
 * Binds one fixed person to the view model's follow call as a reusable no-argument function.
 */
package app.momentum.spaces

import app.momentum.account.Person

/** Follows [person] (delegates to [SocialViewModel.follow]). */
class FollowPersonAction(
    private val vm: SocialViewModel,
    private val person: Person,
) : () -> Unit {
    override fun invoke() {
        vm.follow(person)
    }
}
