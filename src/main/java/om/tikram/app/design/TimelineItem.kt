package om.tikram.app.design

/** One step of a timeline. */
data class TimelineItem(
  val title: String,
  val sub: String? = null,
  val state: TimelineState = TimelineState.Pending,
)
