package om.tikram.app.data.cmf

/**
 * Signals that a CMF value did not match the schema the reader expected, for
 * example a `string` field that is actually a list.
 */
class CmfSchemaException(message: String) : CmfException(message)
