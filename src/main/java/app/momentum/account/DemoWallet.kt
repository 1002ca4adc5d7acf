package app.momentum.account

/** Balance and transactions. */
data class DemoWallet(val balancePaise: Long, val transactions: List<Pair<String, Long>>)
