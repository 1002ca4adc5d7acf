/*
 * Wraps the view model's terms dismissal as a no-argument function value.
 */
package app.momentum.spaces

class DismissTermsAction(private val vm: SocialViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissTerms()
    }
}
