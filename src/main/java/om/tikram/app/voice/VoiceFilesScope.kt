package om.tikram.app.voice

import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Owner-scoped storage for voice recordings, keyed by a hash of the verified
 * owner id. Without an owner id the scope is inactive and never writes.
 */
class VoiceFilesScope(private val filesRoot: File, private val cacheRoot: File, ownerId: String?) {
    val active = !ownerId.isNullOrBlank()
    private val ownerKey = if (ownerId.isNullOrBlank()) "unverified" else sha256(ownerId)

    private val ownerFilesDir = File(File(filesRoot, "owners"), ownerKey)
    private val ownerCacheDir = File(File(cacheRoot, "owners"), ownerKey)
    private var retired = false
    var filesDir: File = ownerFilesDir
        private set
    var cacheDir: File = ownerCacheDir
        private set

    @Synchronized
    fun canWrite(): Boolean = active && !retired

    /** A path under this owner's cache for one recording. */
    @Synchronized
    fun cacheFile(mediaId: String): File {
        check(canWrite()) { "Voice storage is retired or unverified" }
        cacheDir.mkdirs()
        // Hashing keeps the media id out of the file name; one id always maps to one file, so
        // writing it again overwrites it.
        return File(cacheDir, "${sha256(mediaId)}.m4a")
    }

    /**
     * Write one recording into this owner's cache and return its file, or null
     * once the scope is retired or unverified.
     */
    @Synchronized
    fun writeCache(mediaId: String, bytes: ByteArray): File? {
        if (!canWrite()) return null
        return cacheFile(mediaId).also { it.writeBytes(bytes) }
    }

    /**
     * Retire this owner's storage and move its directories aside under a unique
     * name, returning the directories that were moved.
     */
    @Synchronized
    fun retire(): List<File> {
        // Retiring a second time, or retiring an unverified scope, moves nothing and returns an
        // empty list.
        if (!canWrite()) return emptyList()
        retired = true
        val suffix = UUID.randomUUID().toString()
        // Both directories share one random suffix, so a retired pair can be matched and never
        // collides with earlier retired copies. The paths are repointed even when the source is
        // missing or the rename fails; only directories actually moved are returned.
        return listOf(
            Triple(ownerFilesDir, File(File(filesRoot, "retired"), "$ownerKey-$suffix"), true),
            Triple(ownerCacheDir, File(File(cacheRoot, "retired"), "$ownerKey-$suffix"), false))
            .map { (from, to, isFilesDir) ->
                if (isFilesDir) filesDir = to else cacheDir = to
                if (from.exists()) {
                    to.parentFile?.mkdirs()
                    if (from.renameTo(to)) to else null
                } else {
                    null
                }
            }.filterNotNull()
    }

    companion object {
        fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
