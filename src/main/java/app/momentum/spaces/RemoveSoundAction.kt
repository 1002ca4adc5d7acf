package app.momentum.spaces

/** Clears the attached sound (delegates to [SocialViewModel.removeSound]). */
class RemoveSoundAction(
    private val vm: SocialViewModel,
) : () -> Unit {
    /**
     * Takes no arguments, so it can be passed directly as a () -> Unit callback.
     */
    override fun invoke() {
        vm.removeSound()
    }
}
