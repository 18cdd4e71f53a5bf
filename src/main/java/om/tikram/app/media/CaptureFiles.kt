package om.tikram.app.media

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * Capture files live in the app's cache directory and are shared through its FileProvider.
 */
object CaptureFiles {

    private const val DIR = "capture"
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private const val STALE_MS = 24L * 60 * 60 * 1000

    /**
     * getUriForFile throws unless a FileProvider is declared with this authority.
     */
    fun authority(context: Context): String = context.packageName + ".files"

    /** Creates an empty capture file and returns it with its content URI. */
    fun create(context: Context, extension: String): Pair<File, Uri> {
        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        // A random UUID keeps concurrent captures from sharing a file.
        val file = File(dir, "capture-${UUID.randomUUID()}.$extension")
        file.createNewFile()
        return file to FileProvider.getUriForFile(context, authority(context), file)
    }

    /** Deletes capture files older than a day. */
    fun sweep(context: Context, now: Long = System.currentTimeMillis()) {
        val dir = File(context.cacheDir, DIR)
        // listFiles returns null when the directory does not exist, and nothing is deleted then.
        dir.listFiles()?.forEach { file -> if (now - file.lastModified() > STALE_MS) file.delete() }
    }
}
