/*
 * Wraps the view model's terms acceptance as a no-argument function value.
 */
package app.momentum.spaces

class AcceptTermsAction(private val vm: SocialViewModel) : () -> Unit {
    override fun invoke() {
        vm.acceptTerms()
    }
}
