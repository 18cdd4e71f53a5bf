package om.tikram.app.data.cmf

/**
 * A decoded CMF value.
 */
sealed class CmfValue
