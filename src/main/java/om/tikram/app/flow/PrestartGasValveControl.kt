/*
 * Holds one gas valve prompt's text, its optional answer labels, and flags for display, safety and
 * answers.
 */
package om.tikram.app.flow

internal data class PrestartGasValveControl(
  val eventId: String,
  val questionId: String?,
  val text: String,
  val yesLabel: String?,
  val noLabel: String?,
  val showActions: Boolean,
  val unsafe: Boolean,
  val failedAnswerId: String?,
  val answeredYes: Boolean,
)
