package om.tikram.app.media

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Local, crash-restart-safe deny fence for owners, kept as marker files in one directory.
 *
 * [markErased] denies an owner at once in memory and records a deny marker on disk, so later
 * and restarted callers using the same directory still see the denial.
 *
 * The fence fails safe: [isEligible] (and [commitIfEligible]) answers true ONLY when the
 * directory is usable, the owner is not denied in memory and no marker exists for it.
 * Any invalid marker or I/O failure counts as denied.
 */
class OwnerErasureFence(
    directory: File,
    private val markerIo: MarkerIo = RealMarkerIo,
) {
    /**
     * If the path cannot be canonicalized, this stays null and every public call answers false, so
     * every owner counts as denied.
     */
    private val canonicalDirectory: File? = try {
        directory.canonicalFile
    } catch (_: Throwable) {
        null
    }

    /**
     * Gates are shared per canonical directory through the companion map, so fences built on the
     * same directory share one lock and one in-memory deny set.
     */
    private val directoryGate: DirectoryGate? = canonicalDirectory?.let { gateFor(it) }

    /**
     * True only if [verifiedOwnerId] is not denied in memory and has no marker in a readable,
     * writable marker directory. Any invalid marker or I/O failure answers false (denied).
     */
    fun isEligible(verifiedOwnerId: String): Boolean {
        val ownerKey = ownerKey(verifiedOwnerId) ?: return false
        return underDirectory(failureValue = false) { directory, gate ->
            !gate.deniedOwners.contains(ownerKey) &&
                markerState(directory, markerName(ownerKey)) == MarkerState.ABSENT
        }
    }

    /**
     * Denies [verifiedOwnerId] in memory for this directory and records its deny marker.
     * Returns true only once a valid marker is synced to disk.
     *
     * A marker that was created by this process but only partly written stays retryable for
     * the lifetime of the in-memory gate of this canonical directory; a later call may then
     * rewrite it. That retryable state is not kept across process restarts.
     */
    fun markErased(verifiedOwnerId: String): Boolean {
        val ownerKey = ownerKey(verifiedOwnerId) ?: return false
        // The owner is denied in memory before the directory is checked, so the denial holds for
        // this process even when the directory turns out unusable.
        return underDirectory(
            failureValue = false,
            beforeReady = { gate -> gate.deniedOwners.add(ownerKey) },
        ) { directory, gate ->
            val markerName = markerName(ownerKey)
            when (markerState(directory, markerName)) {
                MarkerState.VALID -> syncMarker(directory, markerName).also { synced ->
                    if (synced) gate.retryablePartialOwners.remove(ownerKey)
                }

                // An unreadable or wrong marker is rewritten only if this process created it and
                // it still holds a prefix of the content. Otherwise it stays, the call returns
                // false, and the owner remains denied because the marker is not ABSENT.
                MarkerState.INVALID ->
                    if (gate.retryablePartialOwners.contains(ownerKey) &&
                        isRetryablePartial(directory, markerName)
                    ) {
                        writeMarker(directory, markerName, gate, ownerKey)
                    } else {
                        false
                    }

                MarkerState.ABSENT -> createMarker(directory, markerName, gate, ownerKey)
            }
        }
    }

    /**
     * Runs [commit] only after re-verifying eligibility under the same per-directory gate that
     * mutates markers. Keep [commit] brief and non-reentrant; heavy work belongs outside this
     * lock.
     */
    fun commitIfEligible(verifiedOwnerId: String, commit: () -> Unit): Boolean {
        val ownerKey = ownerKey(verifiedOwnerId) ?: return false
        return underDirectory(failureValue = false) { directory, gate ->
            if (!gate.deniedOwners.contains(ownerKey) &&
                markerState(directory, markerName(ownerKey)) == MarkerState.ABSENT
            ) {
                commit()
                true
            } else {
                false
            }
        }
    }

    private fun <T> underDirectory(
        failureValue: T,
        beforeReady: (DirectoryGate) -> Unit = {},
        action: (File, DirectoryGate) -> T,
    ): T {
        val directory = canonicalDirectory ?: return failureValue
        val gate = directoryGate ?: return failureValue
        synchronized(gate.monitor) {
            val currentThread = Thread.currentThread()
            // Re-entrant calls from the same thread are refused.
            if (gate.owner === currentThread) return failureValue
            gate.owner = currentThread
            try {
                beforeReady(gate)
                val readyDirectory = ensureDirectory(directory) ?: return failureValue
                return action(readyDirectory, gate)
            } finally {
                gate.owner = null
            }
        }
    }

    private fun ensureDirectory(directory: File): File? = try {
        if (!directory.exists()) {
            directory.mkdirs()
        }
        if (!directory.isDirectory) {
            null
        } else if (directory.canonicalFile != directory || !directory.canRead() ||
            !directory.canWrite()
        ) {
            null
        } else if (directory.list() == null) {
            null
        } else {
            directory
        }
    } catch (_: Exception) {
        null
    }

    private fun markerState(directory: File, name: String): MarkerState = try {
        // A failed listing counts as INVALID, so the owner is treated as denied.
        val names = directory.list() ?: return MarkerState.INVALID
        if (name !in names) {
            MarkerState.ABSENT
        } else {
            val marker = File(directory, name)
            // The marker must be a regular file, not a symlink, and must sit directly in the
            // directory.
            if (!marker.isFile || marker.canonicalFile != marker.absoluteFile ||
                marker.canonicalFile.parentFile != directory
            ) {
                MarkerState.INVALID
            } else if (marker.length() != MARKER_CONTENT.size.toLong()) {
                MarkerState.INVALID
            } else if (marker.readBytes().contentEquals(MARKER_CONTENT)) {
                MarkerState.VALID
            } else {
                MarkerState.INVALID
            }
        }
    } catch (_: Exception) {
        MarkerState.INVALID
    }

    private fun createMarker(
        directory: File,
        name: String,
        gate: DirectoryGate,
        ownerKey: String,
    ): Boolean = try {
        val marker = File(directory, name)
        // When create fails, the file already exists, possibly made by another process. It is
        // accepted only once it reads as valid.
        if (!markerIo.create(marker)) {
            if (markerState(directory, name) == MarkerState.VALID) {
                syncMarker(directory, name)
            } else {
                false
            }
        } else {
            // The owner is recorded before writing, so a write that fails partway can be retried
            // later in this process.
            gate.retryablePartialOwners.add(ownerKey)
            writeMarker(directory, name, gate, ownerKey)
        }
    } catch (_: Exception) {
        false
    }

    private fun writeMarker(
        directory: File,
        name: String,
        gate: DirectoryGate,
        ownerKey: String,
    ): Boolean = try {
        val marker = File(directory, name)
        val written = markerIo.writeAndSync(marker, MARKER_CONTENT)
        // The marker is read back after the write, so only verified content counts as success.
        val ready = written && markerState(directory, name) == MarkerState.VALID
        if (ready) gate.retryablePartialOwners.remove(ownerKey)
        ready
    } catch (_: Exception) {
        false
    }

    private fun syncMarker(directory: File, name: String): Boolean = try {
        val marker = File(directory, name)
        // The file is opened in append mode so syncing does not truncate the existing content.
        markerIo.syncExisting(marker) && markerState(directory, name) == MarkerState.VALID
    } catch (_: Exception) {
        false
    }

    // A partial marker is a prefix of the expected marker content.
    private fun isRetryablePartial(directory: File, name: String): Boolean = try {
        val marker = File(directory, name)
        marker.isFile &&
            marker.canonicalFile == marker.absoluteFile &&
            marker.canonicalFile.parentFile == directory &&
            marker.length() <= MARKER_CONTENT.size &&
            marker.readBytes().let { partial ->
                partial.indices.all { index -> partial[index] == MARKER_CONTENT[index] }
            }
    } catch (_: Exception) {
        false
    }

    private fun ownerKey(ownerId: String): String? {
        if (ownerId.isBlank()) return null
        if (ownerId != ownerId.trim()) return null
        if (ownerId.length > MAX_OWNER_ID_LENGTH) return null
        if (ownerId.startsWith(PRE_AUTH_PREFIX, ignoreCase = true)) return null
        if (ownerId.any(Character::isISOControl)) return null

        // Unpaired surrogates are rejected because UTF-8 encoding replaces them, which would let
        // different IDs hash the same.
        var index = 0
        while (index < ownerId.length) {
            val char = ownerId[index]
            if (Character.isHighSurrogate(char)) {
                if (index + 1 >= ownerId.length || !Character.isLowSurrogate(ownerId[index + 1])) {
                    return null
                }
                index += 2
            } else if (Character.isLowSurrogate(char)) {
                return null
            } else {
                index += 1
            }
        }

        // Hashing gives a fixed 64-character hex name whatever the ID contains, so no path
        // characters reach the file name.
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(ownerId.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(digest.size * 2)
        digest.forEach { byte ->
            val value = byte.toInt() and 0xff
            // Each byte becomes two lowercase digits, for example 0xA7 becomes "a7".
            hex.append(HEX[value ushr 4]).append(HEX[value and 0x0f])
        }
        return hex.toString()
    }

    private fun markerName(ownerKey: String): String =
        "$MARKER_PREFIX$ownerKey$MARKER_SUFFIX"

    private enum class MarkerState { ABSENT, VALID, INVALID }

    private class DirectoryGate {
        val monitor = Any()
        var owner: Thread? = null
        val deniedOwners: MutableSet<String> = mutableSetOf()
        val retryablePartialOwners: MutableSet<String> = mutableSetOf()
    }

    interface MarkerIo {
        fun create(marker: File): Boolean
        fun writeAndSync(marker: File, content: ByteArray): Boolean
        fun syncExisting(marker: File): Boolean
    }

    private object RealMarkerIo : MarkerIo {
        override fun create(marker: File): Boolean = marker.createNewFile()

        override fun writeAndSync(marker: File, content: ByteArray): Boolean {
            // The stream truncates the file, and sync runs before close so the bytes reach disk.
            FileOutputStream(marker).use { stream ->
                stream.write(content)
                stream.fd.sync()
            }
            return true
        }

        override fun syncExisting(marker: File): Boolean {
            FileOutputStream(marker, true).use { stream ->
                stream.fd.sync()
            }
            return true
        }
    }

    private companion object {
        const val MARKER_PREFIX = "erased-owner-"
        const val MARKER_SUFFIX = ".marker"
        const val MARKER_TEXT = "owner-erasure-v1"
        val MARKER_CONTENT = MARKER_TEXT.toByteArray(Charsets.UTF_8)
        const val PRE_AUTH_PREFIX = "pre-auth:"
        const val MAX_OWNER_ID_LENGTH = 4096
        const val HEX = "0123456789abcdef"

        /**
         * Entries are only ever added, so a gate lives for the rest of the process.
         */
        val directoryGates = mutableMapOf<File, DirectoryGate>()

        fun gateFor(canonicalDirectory: File): DirectoryGate = synchronized(directoryGates) {
            directoryGates.getOrPut(canonicalDirectory) { DirectoryGate() }
        }
    }
}
