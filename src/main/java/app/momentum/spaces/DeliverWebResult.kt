/*
 * Hands a web save result to the given callback and returns the callback's value.
 */
package app.momentum.spaces

internal fun deliverWebResult(done: (WebSaveSink.Result) -> Unit, result: WebSaveSink.Result) = done(result)
