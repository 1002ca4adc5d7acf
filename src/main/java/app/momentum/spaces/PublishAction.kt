package app.momentum.spaces

/** Publishes the in-progress compose draft. */
class PublishAction(
    private val vm: SocialViewModel,
) : () -> Unit {
    /**
     * Takes no draft argument; whatever draft [vm] currently holds is published.
     */
    override fun invoke() {
        vm.publish()
    }
}
