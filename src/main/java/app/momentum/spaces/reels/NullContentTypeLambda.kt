/*
 * Content-type function that returns null for any item it gets.
 */
package app.momentum.spaces.reels

private object NullContentTypeLambda : (Any?) -> Void? { override fun invoke(p1: Any?): Void? = null }
