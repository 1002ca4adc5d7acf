/*
 * An internal Exception subclass that carries only the message passed to its constructor.
 */
package app.momentum.spaces

internal class PreviewError(message: String) : Exception(message)
