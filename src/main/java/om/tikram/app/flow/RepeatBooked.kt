/*
 * Pairs a pro with a time, which may be null.
 */
package om.tikram.app.flow

data class RepeatBooked(val pro: String, val time: String?)
