/*
 * Compile-time text tying this app to the shared Momentum ID account, which can be inlined at each
 * use.
 */
package app.momentum.design

object EcosystemCopy {
    const val LABEL = "Part of the Momentum ecosystem"
    const val ACCOUNT = "Momentum ID"
    const val ACCOUNT_RELATIONSHIP =
        "Spaces uses your existing Momentum ID — the same account as Momentum, Watch and the ID website. " +
        "This app never creates a separate account or number."
}
