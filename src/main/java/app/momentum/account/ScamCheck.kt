/*
 * Scans a chat message for common scam phrasing with case-insensitive regexes and returns at most
 * one warning per kind, in a fixed order. The secret-sharing check runs for every sender, but the
 * other checks run only for strangers.
 */
package app.momentum.account

object ScamCheck {

    enum class Kind { SECRET, KYC, PRIZE, JOB, INVEST, LINK, PAYMENT }

    data class Warning(val kind: Kind, val text: String)

    fun check(text: String, stranger: Boolean): List<Warning> {
        /**
         * Only the first 4000 characters are scanned, which bounds the regex work on long
         * messages.
         */
        val t = text.take(4000)
        val out = ArrayList<Warning>()

        /**
         * The secret term and the asking verb may appear anywhere and in either order, so "please
         * send the OTP" matches.
         */
        val asksSecret = SECRET.containsMatchIn(t) && ASK.containsMatchIn(t)
        if (asksSecret) {
            out += Warning(
                Kind.SECRET,
                "Never share an OTP, UPI PIN or card details. Momentum, banks and UPI apps will never ask for them.",
            )
        }

        // The remaining checks only apply to messages from strangers.
        if (!stranger) return out

        if (KYC.containsMatchIn(t)) {
            out += Warning(
                Kind.KYC,
                "Banks don't block accounts over chat. Update KYC only in your bank's own app or branch.",
            )
        }
        if (PRIZE.containsMatchIn(t)) {
            out += Warning(
                Kind.PRIZE,
                "Prizes you didn't enter for are a common scam. Never pay a fee to claim one.",
            )
        }
        if (JOB.containsMatchIn(t)) {
            out += Warning(
                Kind.JOB,
                "Easy-money job offers are the most reported scam in India. Real jobs never ask you to pay or to do paid 'tasks'.",
            )
        }
        if (INVEST.containsMatchIn(t)) {
            out += Warning(Kind.INVEST, "Guaranteed or doubled returns are a sign of fraud.")
        }
        if (SHORT.containsMatchIn(t)) {
            out += Warning(
                Kind.LINK,
                "This short link hides where it goes. Don't open it unless you know the person.",
            )
        }
        if (FOREIGN_UPI.containsMatchIn(t) || PAY.containsMatchIn(t)) {
            out += Warning(
                Kind.PAYMENT,
                "Someone you haven't chatted with is asking for money. Check who they are before you pay.",
            )
        }

        return out
            .distinctBy { it.kind }
    }

    private fun re(p: String) = Regex(p, RegexOption.IGNORE_CASE)

    private val SECRET =
        re("""\b(otp|one[ -]time password|upi pin|atm pin|cvv|pin number|verification code)\b""")
    private val ASK = re("""\b(share|send|tell|give|forward|enter|provide)\b""")

    /**
     * Dot does not match line breaks, so a term and its threat word must be on one line. "your KYC
     * will expire today" matches, but KYC and expire on separate lines does not.
     */
    private val KYC = re(
        """\b(kyc|pan card|aadhaar|aadhar)\b.*\b(update|expire|expired|block|blocked|suspend|link|verify)\b""" +
            """|\b(account|card|sim|wallet)\b.*\b(will be )?(blocked|suspended|deactivated|frozen)\b""",
    )

    private val PRIZE = re(
        """\b(lottery|lucky draw|you (have )?won|winner|prize|cashback reward|claim (your|the) (reward|prize|gift))\b""",
    )

    /**
     * The first branch needs an earning phrase followed later by a currency mark or a number of
     * three or more digits, e.g. "earn 500 per day".
     */
    private val JOB = re(
        """\b(work from home|part[- ]time job|earn|daily income|per day|salary of)\b.*(₹|rs\.?|inr|\b\d{3,}\b)""" +
            """|\b(like|rate|review)\b.*\b(videos?|products?|hotels?)\b.*\b(earn|paid|payment)\b""" +
            """|\btelegram\b.*\b(task|job)\b""",
    )

    private val INVEST = re(
        """\b(double your money|guaranteed returns?|\d{2,3}% (profit|returns?)|crypto (scheme|investment)|trading tips?|investment plan)\b""",
    )

    /**
     * A trailing slash is required, so a bare "bit.ly" with no path does not match.
     */
    private val SHORT = re(
        """\b(bit\.ly|tinyurl\.com|t\.me|cutt\.ly|is\.gd|rb\.gy|shorturl\.at|wa\.me)/""",
    )

    private val FOREIGN_UPI =
        re("""\b[a-z0-9.\-_]{2,}@(?!momentum\b)(ok(axis|hdfcbank|icici|sbi)|ybl|paytm|upi|ibl|axl|apl)\b""")

    /**
     * The first branch wants a verb, then a currency mark, then a digit with at most one space
     * before it, e.g. "send rs 500".
     */
    private val PAY = re(
        """\b(pay|send|transfer)\b.*(₹|rs\.?|inr)\s?\d""" +
            """|\b(urgent|immediately|right now)\b.*\b(money|payment|transfer)\b""" +
            """|\bprocessing fee\b|\bregistration fee\b|\brefundable deposit\b""",
    )
}
