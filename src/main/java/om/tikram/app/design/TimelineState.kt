/*
 * Lists three timeline step states; TimelineItem defaults to Pending.
 */
package om.tikram.app.design

enum class TimelineState { Done, Now, Pending }
