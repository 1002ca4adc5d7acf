package app.momentum.account

/** One student's published result on a class test: the letter, the points, whether it's a pass,
 *  and the points earned. */
data class ClassResult(val letter: String, val points: Int, val passed: Boolean, val earned: Int)
