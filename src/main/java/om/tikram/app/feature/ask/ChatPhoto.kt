/*
 * Writes a byte array to a file on the IO dispatcher and suspends until the write finishes.
 */
package om.tikram.app.feature.ask

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeVideoBytes(
    target: File?,
    bytes: ByteArray,
) {
    withContext(Dispatchers.IO) {
        target!!.writeBytes(bytes)
    }
}
