package app.momentum.account

import java.util.Locale

/** Render integral paise as rupees: 8500 -> "₹85", 8550 -> "₹85.50". */
fun rupees(paise: Long): String =
    if (paise % 100L == 0L) "₹${paise / 100}" else "₹%.2f".format(Locale.US, paise / 100.0)
