package om.tikram.app.voice

import android.content.Context
import om.tikram.app.data.session.PrefsLocalStore
import org.json.JSONException
import java.io.File
import java.util.UUID

/**
 * Local voice-clip store, keyed by clip id.
 *
 * Layout:
 *
 *   files/voice/              one file per clip, {clipId}.m4a
 *   files/voice/{clip}.json   the clip's metadata
 *   cache/voice/              playback cache of received clips
 *
 * Writes only happen while the store is bound to a verified owner, and every
 * clip id is checked to be a UUID before it becomes part of a path.
 */
class VoiceStore(
    context: Context,
    private val prefs: VoicePrefs = VoicePrefs(PrefsLocalStore(context)),
    ownerId: String? = null,
) {
    private val app = context.applicationContext
    private val filesScope = VoiceFilesScope(
        filesRoot = File(app.filesDir, "voice"),
        cacheRoot = File(app.cacheDir, "voice"),
        ownerId = ownerId,
    )

    val dir: File get() = filesScope.filesDir
    private val cacheDir: File get() = filesScope.cacheDir
    fun isOwnerBound(): Boolean = filesScope.canWrite()

    private val metas = mutableMapOf<String, ClipMeta>()
    private var loaded = false

    /** A fresh clip id and where to record it. The caller finishes the file. */
    @Synchronized
    fun newClip(): Pair<String, File> {
        check(isOwnerBound()) { "Voice storage is not bound to a verified owner" }
        dir.mkdirs()
        val id = UUID.randomUUID().toString()
        return id to File(dir, "$id.m4a")
    }

    /** Where a stored clip's file lives, whether or not it exists yet. */
    @Synchronized
    fun fileOf(id: String): File {
        check(isOwnerBound()) { "Voice storage is retired or unverified" }
        require(safeClipId(id)) { "Invalid voice clip id" }
        return File(dir, "$id.m4a")
    }

    @Synchronized
    @Throws(JSONException::class)
    fun save(meta: ClipMeta) {
        // Unlike fileOf, this returns silently instead of throwing.
        if (!isOwnerBound() || !safeClipId(meta.id)) return
        load()
        dir.mkdirs()
        // The map is updated only after the write succeeds.
        File(dir, "${meta.id}.json").writeText(meta.toJson())
        metas[meta.id] = meta
    }

    @Synchronized
    fun meta(id: String): ClipMeta? { load(); return metas[id] }

    @Synchronized
    fun metaForMedia(mediaId: String): ClipMeta? {
        load()
        return metas.values.firstOrNull { it.mediaId == mediaId }
    }

    @Synchronized
    fun metaForClientMessage(clientMessageId: String): ClipMeta? {
        load()
        return metas.values.firstOrNull { it.clientMessageId == clientMessageId }
    }

    /** Does this device own the local body represented by these identifiers? */
    @Synchronized
    fun owns(clientMessageId: String?, mediaId: String?): Boolean {
        // Either identifier matching stored metadata is enough.
        if (clientMessageId != null && metaForClientMessage(clientMessageId) != null) return true
        return mediaId != null && metaForMedia(mediaId) != null
    }

    /** The stored clip with this `mediaId` whose audio file is present. */
    @Synchronized
    fun byMediaId(mediaId: String): ClipMeta? {
        load()
        return metas.values.firstOrNull {
            // fileOf enforces the owner check, as it does for other callers.
            it.mediaId == mediaId && fileOf(it.id).isFile
        }
    }

    /** Delete one clip: audio and metadata. */
    @Synchronized
    fun delete(id: String) {
        if (!isOwnerBound() || !safeClipId(id)) return
        load()
        fileOf(id).delete()
        File(dir, "$id.json").delete()
        metas.remove(id)
    }

    /** Where the decoded plaintext of a received clip is cached. */
    @Synchronized
    fun cached(mediaId: String): File = filesScope.cacheFile(mediaId)

    @Synchronized
    fun writeCached(mediaId: String, bytes: ByteArray): File? =
        filesScope.writeCache(mediaId, bytes)

    // ---------------------------------------------------------------------------
    // Usage + retention
    // ---------------------------------------------------------------------------

    @Synchronized
    fun stats(): Pair<Int, Long> {
        val files = dir.listFiles { f -> f.name.endsWith(".m4a") } ?: emptyArray()
        return files.size to files.sumOf { it.length() }
    }

    /** Free space on the volume holding app data. */
    fun freeBytes(): Long = when {
        // Before the first clip creates the voice directory, its parent is measured instead.
        dir.exists() -> dir.usableSpace
        else -> app.filesDir.usableSpace
    }

    /**
     * Run the retention policy. Clips whose ids are in [active] are never
     * deleted.
     */
    @Synchronized
    fun sweep(now: Long, active: Set<String>) {
        if (!isOwnerBound()) return
        load()
        val files = dir.listFiles { f -> f.name.endsWith(".m4a") } ?: emptyArray()
        val clips = files.map {
            val id = it.name.removeSuffix(".m4a")
            val meta = metas[id]
            // Age by the recorded time when it is known, else by the file's mtime.
            val age = meta?.recordedAt?.takeIf { it > 0L } ?: it.lastModified()
            LocalClip(id, age, meta?.sentAt != null)
        }
        for (id in VoiceRetention.expired(clips, now, prefs.keepOnPhone, active = active)) {
            // delete rechecks the id, so an audio file whose name is not a UUID is never removed
            // here.
            delete(id)
        }

        // Orphans: JSON with no audio, and cache entries older than 30 days.
        dir.listFiles { f -> f.name.endsWith(".json") }?.forEach {
            if (!File(dir, it.name.removeSuffix(".json") + ".m4a").exists()) it.delete()
        }
        cacheDir.listFiles()?.forEach {
            // 30 days is 2,592,000,000 ms, above Int.MAX_VALUE, so the product must be Long.
            if (now - it.lastModified() > 30L * 24 * 60 * 60_000) it.delete()
        }
    }

    /** Delete every clip, keeping those holding an unconfirmed send. */
    @Synchronized
    fun deleteAll(active: Set<String> = emptySet()) {
        if (!isOwnerBound()) return
        load()
        dir.listFiles()?.forEach {
            // Both {id}.m4a and {id}.json map to the same id, so an active clip keeps its audio
            // and its metadata.
            val id = it.name.substringBeforeLast('.')
            if (id !in active) { it.delete(); metas.remove(id) }
        }
        // Cache entries are removed regardless of active.
        cacheDir.deleteRecursively()
    }

    @Synchronized
    fun deleteOlderThan(days: Int, now: Long, active: Set<String> = emptySet()) {
        if (!isOwnerBound()) return
        load()
        // The 24L makes this Long arithmetic; 7 days gives a cutoff 604,800,000 ms before now. Age
        // here is the file's mtime, not recordedAt.
        val cutoff = now - days * 24L * 60 * 60_000
        dir.listFiles { f -> f.name.endsWith(".m4a") }?.forEach {
            val id = it.name.removeSuffix(".m4a")
            if (id !in active && it.lastModified() < cutoff) delete(id)
        }
        // The whole playback cache is dropped, including entries for active clips.
        cacheDir.deleteRecursively()
    }

    private fun load() {
        if (loaded) return
        // Marked loaded before the scan, so a scan that throws is not retried on later calls;
        // after this, metas changes only through save and delete.
        loaded = true
        dir.listFiles { f -> f.name.endsWith(".json") }?.forEach { f ->
            val parsed = ClipMeta.fromJson(runCatching { f.readText() }.getOrDefault(""))
            val meta = parsed?.takeIf {
                // Only a file named after its own id is accepted, so a copied or renamed metadata
                // file is skipped.
                safeClipId(it.id) && f.name == "${it.id}.json"
            }
            if (meta != null) metas[meta.id] = meta
        }
    }

    /** Remove the whole local voice tree for account/server retirement. */
    @Synchronized
    fun retire(): List<File> = filesScope.retire()

    /**
     * Whole-string match against a UUID shape, so an id cannot carry a path separator or "..".
     */
    private fun safeClipId(id: String): Boolean = UUID_PATTERN.matches(id)

    private companion object {
        val UUID_PATTERN =
            Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    }
}
