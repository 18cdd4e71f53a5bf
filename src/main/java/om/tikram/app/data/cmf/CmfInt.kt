package om.tikram.app.data.cmf

/** A signed 64-bit integer. */
data class CmfInt(val value: Long) : CmfValue()
