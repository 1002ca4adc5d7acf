/*
 * A one-argument function that ignores its argument and always returns null.
 */
package app.momentum.spaces

import kotlin.jvm.internal.Lambda

internal object NullKey : Lambda<Void?>(1), Function1<Any?, Void?> {

  override fun invoke(it: Any?): Void? {
    return null
  }
}
