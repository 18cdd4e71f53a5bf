package om.tikram.app.flow

import android.content.Context
import java.io.File

/**
 * Files the app hands to another app (a shared export) live in the cache's export folder for a
 * day; older ones are removed when media is next captured.
 */
object ExportBundlePublisher {

    private const val DIR = "exports"
    private const val TTL_MS = 24L * 60 * 60 * 1000

    /** Deletes the export files older than a day. */
    fun purgeExpired(context: Context, now: Long = System.currentTimeMillis()) {
        File(context.cacheDir, DIR).listFiles()?.forEach { file ->
            if (now - file.lastModified() > TTL_MS) file.deleteRecursively()
        }
    }
}
