/*
 * A value pair of user id and generation whose equality compares both fields.
 */
package om.tikram.app.feature.feedback

data class FeedbackOwner(val userId: String, val generation: Long)
