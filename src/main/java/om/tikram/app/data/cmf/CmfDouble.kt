package om.tikram.app.data.cmf

/** A double. NaN and infinities are refused on encode. */
data class CmfDouble(val value: Double) : CmfValue()
