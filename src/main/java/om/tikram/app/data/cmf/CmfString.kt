/*
 * Wraps one string as the string variant of CmfValue.
 */
package om.tikram.app.data.cmf

data class CmfString(val value: String) : CmfValue()
