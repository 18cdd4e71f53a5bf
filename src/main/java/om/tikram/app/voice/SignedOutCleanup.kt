package om.tikram.app.voice

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cleans up the retired files on [Dispatchers.IO].
 */
internal suspend fun cleanUpRetired(retired: List<File>) {
    // Deleting files is blocking I/O, so it is kept off the caller's dispatcher.
    withContext(Dispatchers.IO) { deleteRetired(retired) }
}
