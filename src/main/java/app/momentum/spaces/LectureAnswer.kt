/*
 * Immutable value holding an answer body alongside by and at.
 */
package app.momentum.spaces

data class LectureAnswer(
  val body: String,
  val by: String,
  val at: Long,
)
