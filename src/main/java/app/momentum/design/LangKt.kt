@file:JvmName("LangKt")

package app.momentum.design

/** Translates through [Lang]. Identity when the active language is English. */
fun tr(english: String): String = Lang.tr(english)

/** Translate and fill `{0}`, `{1}`… */
fun tr(english: String, vararg args: Any?): String = Lang.tr(english, *args)

/** The receiver translated through [Lang], for `"Text".tr()` at call sites. */
@JvmName("trReceiver")
fun String.tr(): String = Lang.tr(this)
