package om.tikram.app.feature.pro

/** Photo attached to a lead; [nameplate] marks a nameplate photo. */
data class LeadPhoto(
	val caption: String,
	val nameplate: Boolean,
)
