/*
 * Wraps the view model's request for older messages in a no-argument callback.
 */
package app.momentum.spaces

private fun LoadOlder(vm: InboxViewModel): () -> Unit = { vm.loadOlder() }
