package om.tikram.app.feature.pro

import om.tikram.app.design.AvatarKind

/** What the awarded screen needs. */
data class ProAwardedUiState(
	val customerName: String,
	val amount: String,
	val address: String,
	val addressSub: String,
	val gate: String,
	val maskedLine: String,
	val flags: List<String>,
	val techName: String,
	val techSub: String,
	val techAvatar: AvatarKind,
	val techSelected: Boolean,
	val openJob: Boolean = false,
	val callAvailable: Boolean = true,
	val jobRef: String? = null,
	val openMaps: Boolean = false,
	/** When true, show a map thumbnail. */
	val showMapThumbnail: Boolean = false,
	val feeNote: String? = null,
	/** Formatted fee still owed. */
	val feeOwed: String? = null,
	val businessPlaceName: String? = null,
	/** The job is under way and is this pro's own. */
	val progressMine: Boolean = false,
	/** The owner goes themselves: the job opens without an assignment. */
	val canDoTheJob: Boolean = false,
)
