package om.tikram.app.data.cmf

/** A boolean value. */
data class CmfBool(val value: Boolean) : CmfValue()
