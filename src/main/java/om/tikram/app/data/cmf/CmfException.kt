package om.tikram.app.data.cmf

import java.io.IOException

/**
 * A CMF value the codec will not handle, e.g. one the encoder has no CMF form for: Long.MIN_VALUE,
 * NaN or infinity, an unpaired surrogate, a container nested too deep, a registry tag in the reserved
 * range.
 */
open class CmfException(message: String, cause: Throwable? = null) : IOException(message, cause)
