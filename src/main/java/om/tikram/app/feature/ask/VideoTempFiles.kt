/*
 * Keeps a set of files and deletes every one on close; every method locks the instance, so
 * registering and closing never interleave.
 */
package om.tikram.app.feature.ask

import java.io.File

internal class VideoTempFiles : AutoCloseable {
    private val files = mutableSetOf<File>()
    private var closed = false

    @Synchronized
    fun register(file: File): Boolean {
        // After close, the file is deleted at once and false is returned.
        if (closed) {
            file.delete()
            return false
        }
        files.add(file)
        return true
    }

    @Synchronized
    fun owns(file: File): Boolean = !closed && files.contains(file)

    @Synchronized
    override fun close() {
        closed = true
        files.forEach { it.delete() }
        files.clear()
    }
}
