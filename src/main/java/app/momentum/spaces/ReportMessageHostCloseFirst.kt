package app.momentum.spaces

/** Reference to the message-report host's close function. */
private object ReportMessageHostCloseFirst : () -> Unit {
    /**
     * Forwards each call to closeReportMessageHost and holds no state.
     */
    override fun invoke() = closeReportMessageHost()
}
