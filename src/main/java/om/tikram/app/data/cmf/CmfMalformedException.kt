package om.tikram.app.data.cmf

/** The bytes are not a well-formed CMF message. */
class CmfMalformedException(message: String, cause: Throwable? = null) : CmfException(message, cause)
