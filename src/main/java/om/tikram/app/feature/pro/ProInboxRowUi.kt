package om.tikram.app.feature.pro

/** One row in the Pro inbox. */
data class ProInboxRowUi(
	val id: Long,
	val title: String,
	val body: String,
	val unread: Boolean,
)
