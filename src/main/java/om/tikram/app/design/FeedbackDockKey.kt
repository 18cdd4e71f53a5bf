/*
 * Pairs an entry id with a slot token to key registry anchors.
 */
package om.tikram.app.design

/**
 * Value equality lets attach, update and detach rebuild matching keys.
 */
internal data class FeedbackDockKey(
    val entryId: String,
    val token: Long,
)
