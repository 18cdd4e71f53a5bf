/*
 * Keeps one JPEG avatar and one crop draft per user on disk, with file names built from a hashed
 * owner key, and hands a single pre-existing global avatar to the first user who claims it. Every
 * public call runs under one process-wide lock that all instances share. Most steps also run
 * inside OwnerErasureFence.commitIfEligible, and a false result from it counts as refusal. Writes
 * stage the bytes, keep a timestamped backup and rename the new file into place; reads fall back
 * to the newest backup. Legacy ownership is recorded in a marker that moves from pending to
 * committed before the global file is deleted, and erasing a user writes a synced tombstone before
 * any photo is removed.
 */
package om.tikram.app.media

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * One cropped avatar per signed-in identity, available offline.
 * [migrateLegacy] moves the prior global file to its validated owner.
 */
class ProfilePhotoStore private constructor(
    private val dir: File,
    private val cacheDir: File,
    erasureDirectory: File,
) {
  /**
   * Absolute path of the photo directory. It keys the process-wide reservation-failure set, so two
   * instances over the same directory share one blocked state.
   */
  private val directoryKey = dir.absoluteFile.path
  private val erasureFence = OwnerErasureFence(erasureDirectory)

  init {
    // Finishes file removal for owners tombstoned earlier, for example when an erasure stopped
    // after writing its tombstone but before every file was gone.
    synchronized(lock) { reconcileErasedOwners() }
  }

  /**
   * This constructor puts the fence directory inside the photo directory; from() instead places it
   * beside the profile folder under filesDir.
   */
  constructor(dir: File, cacheDir: File) : this(dir, cacheDir, File(dir, "owner-erasure"))

  fun saved(): File = File(dir, LEGACY_FILE)

  /**
   * Names use ownerKey rather than the raw id, so every id maps to 24 hex characters and never
   * puts path separators into the name.
   */
  fun saved(userId: String): File = File(dir, "avatar-${ownerKey(userId)}.jpg")

  fun drafting(userId: String): File = File(cacheDir, "crop-${ownerKey(userId)}.jpg")

  /**
   * isCurrent lets the caller abandon the result. It is checked before and after the read, and so
   * is the owner's erasure state.
   */
  fun read(userId: String, isCurrent: () -> Boolean = { true }): ByteArray? =
      synchronized(lock) { readOwned(userId, saved(userId), isCurrent) }

  fun readDraft(userId: String, isCurrent: () -> Boolean = { true }): ByteArray? =
      synchronized(lock) { readOwned(userId, drafting(userId), isCurrent) }

  /**
   * Steps run in a fixed order: reserve the legacy file with a pending marker, copy its bytes to
   * this owner unless a readable avatar is already there, mark the owner committed, then delete
   * the global file. A failed step returns false and leaves the marker in place, so a retry by the
   * same owner resumes, while a different owner is refused at the key comparison.
   */
  fun migrateLegacy(userId: String, isCurrent: () -> Boolean): Boolean = synchronized(lock) {
    fun active(): Boolean = isCurrent() && ownerMayUseStore(userId)
    // A directory whose reservation once failed does not migrate until clear() removes the flag.
    if (!active() || directoryKey in legacyReservationFailures) return@synchronized false
    val legacy = readLegacySnapshot(userId)
    if (legacy == null || !legacy.exists) return@synchronized false
    // exists can be true from a backup alone while bytes is null because no copy is readable; that
    // case stops here.
    val bytes = legacy.bytes ?: return@synchronized false
    if (!active()) return@synchronized false
    val key = ownerKey(userId)
    val existingOwner = legacy.owner
    // Another owner's key, or the invalid marker, blocks migration.
    if (existingOwner != null && existingOwner.key != key) return@synchronized false
    if (existingOwner == null && !writeLegacyOwner(key, userId, committed = false, ::active)) {
      return@synchronized false
    }
    if (!active()) return@synchronized false
    val destination = saved(userId)
    // An avatar this owner already saved takes precedence; the legacy bytes are then dropped along
    // with the legacy file.
    if (readOwnedForOperation(userId, destination) == null &&
        !writePreservingPrevious(destination, bytes, userId, ::active)) {
      return@synchronized false
    }
    // The committed marker is written before deletion, and deleteLegacy deletes only while the
    // marker on disk names this key.
    active() && writeLegacyOwner(key, userId, committed = true, ::active) && active() &&
        deleteLegacy(userId, ::active)
  }

  /**
   * Returns whether the per-owner avatar was installed. The legacy cleanup that may follow does
   * not change the result.
   */
  fun write(userId: String, jpeg: ByteArray, isCurrent: () -> Boolean = { true }): Boolean =
      synchronized(lock) {
    fun active(): Boolean = isCurrent() && ownerMayUseStore(userId)
    if (jpeg.isEmpty() || !active()) return@synchronized false
    val destination = saved(userId)
    val key = ownerKey(userId)
    val legacy = readLegacySnapshot(userId) ?: return@synchronized false
    // currentOwner is true only when a legacy file exists, the directory is not blocked, and
    // either the marker already names this key or a pending reservation for it succeeds now.
    val currentOwner = if (!legacy.exists || directoryKey in legacyReservationFailures) false
    else legacy.owner?.key == key || legacy.owner == null &&
        writeLegacyOwner(key, userId, committed = false, ::active)
    // An unowned legacy file that could not be reserved refuses the write. In a blocked directory,
    // or when another key owns the legacy file, the write goes ahead and the legacy file is left
    // alone.
    if (legacy.exists && legacy.owner == null && !currentOwner &&
        directoryKey !in legacyReservationFailures
    ) {
      return@synchronized false
    }
    val completed = writePreservingPrevious(destination, jpeg, userId, ::active)
    // A successful write by the legacy owner also completes the migration: the new avatar replaces
    // the legacy bytes, so the global file is removed without being copied.
    if (completed && currentOwner) {
      active() && writeLegacyOwner(key, userId, committed = true, ::active) && active() &&
          deleteLegacy(userId, ::active)
    }
    completed
  }

  fun writeDraft(userId: String, bytes: ByteArray, isCurrent: () -> Boolean = { true }): Boolean =
      synchronized(lock) {
    fun active(): Boolean = isCurrent() && ownerMayUseStore(userId)
    if (bytes.isEmpty() || !active()) return@synchronized false
    // Drafts live in cacheDir and use the same staged replace as saved avatars.
    writePreservingPrevious(drafting(userId), bytes, userId, ::active)
  }

  fun clearDraft(userId: String, isCurrent: () -> Boolean = { true }): Unit = synchronized(lock) {
    // Blank, stale or erased owners return without any effect.
    if (userId.isBlank() || !isCurrent() || !ownerMayUseStore(userId)) return@synchronized
    erasureFence.commitIfEligible(userId) { deleteScopedFiles(cacheDir, drafting(userId).name) }
  }

  /** Claims an unowned legacy avatar for [userId]; a failure blocks legacy migration for this directory. */
  fun reserveLegacyOwner(userId: String): Boolean = synchronized(lock) {
    if (!ownerMayUseStore(userId) || directoryKey in legacyReservationFailures) return@synchronized false
    try {
      val legacy = readLegacySnapshot(userId) ?: return@synchronized false
      // An unreadable or conflicting set of markers blocks legacy migration for the whole
      // directory.
      if (legacy.owner?.key == INVALID_OWNER) {
        legacyReservationFailures += directoryKey
        return@synchronized false
      }
      // Also returns true when the legacy file already has an owner, even with another key; only
      // write and migrateLegacy compare keys.
      if (!legacy.exists || legacy.owner != null) return@synchronized true
      // Passes an always-true isCurrent, so only the erasure checks can stop this reservation.
      val owned = writeLegacyOwner(ownerKey(userId), userId, committed = false) { true }
      if (!owned) legacyReservationFailures += directoryKey
      owned
    } catch (_: Exception) {
      legacyReservationFailures += directoryKey
      false
    }
  }

  /**
   * Removes every owner's avatars and drafts together with their staging and backup siblings, plus
   * the legacy file, its marker and the marker's staging file, and unblocks the directory.
   * Tombstones stay, so erased owners remain erased.
   */
  fun clear(): Unit = synchronized(lock) {
    saved().delete()
    File(dir, LEGACY_OWNER_FILE).delete()
    File(dir, "$LEGACY_OWNER_FILE.tmp").delete()
    dir.listFiles()?.filter { it.name.startsWith("avatar-") }?.forEach(File::delete)
    cacheDir.listFiles()?.filter { it.name.startsWith("crop-") }?.forEach(File::delete)
    legacyReservationFailures.remove(directoryKey)
  }

  fun clear(userId: String) = synchronized(lock) {
    if (userId.isBlank()) return@synchronized
    // A tombstoned owner goes through the full erasure path instead, which also retries file
    // removal that did not finish.
    if (isOwnerErased(userId)) {
      eraseOwnerLocked(userId)
      return@synchronized
    }
    if (!ownerMayUseStore(userId)) return@synchronized
    val key = ownerKey(userId)
    val legacy = readLegacySnapshot(userId)
    // Claims an unowned legacy file for this owner. The ownership test below reads the snapshot
    // taken before this claim, so only an already committed marker for this key leads to deleting
    // the legacy file here.
    if (legacy?.exists == true && legacy.owner == null) reserveLegacyOwner(userId)
    val ownsLegacy = legacy?.owner?.key == key && legacy?.owner?.committed == true
    if (ownsLegacy) deleteLegacy(userId) { true }
    erasureFence.commitIfEligible(userId) { deleteScopedFiles(dir, saved(userId).name) }
    // clearDraft rechecks eligibility itself and returns without effect if the owner became
    // ineligible.
    clearDraft(userId)
  }

  /** Durably marks the owner as erased, then removes its photos. */
  fun eraseOwner(userId: String): Boolean = synchronized(lock) {
    // markErased is asked first, the tombstone is created only after it succeeds, and files are
    // removed only after both, so an interrupted erasure is finished by the constructor's replay.
    if (userId.isBlank() ||
        !erasureFence.markErased(userId) ||
        !ensureOwnerErasureTombstone(userId)) {
      return@synchronized false
    }
    // The result is true only when removal is verified. The tombstone stays either way and keeps
    // the owner out of every read and write.
    return@synchronized eraseOwnerFiles(userId)
  }

  /**
   * Same sequence as eraseOwner, for callers that already hold the lock and have ruled out a blank
   * id.
   */
  private fun eraseOwnerLocked(userId: String): Boolean {
    if (!erasureFence.markErased(userId)) return false
    if (!ensureOwnerErasureTombstone(userId)) return false
    return eraseOwnerFiles(userId)
  }

  private fun eraseOwnerFiles(userId: String): Boolean = eraseOwnerFilesByKey(ownerKey(userId))

  /**
   * Runs without the fence because it works from tombstone file names and has no user id to check.
   */
  private fun reconcileErasedOwners() {
    dir.listFiles()?.forEach { file ->
      val key = file.name
          .removePrefix(ERASED_OWNER_PREFIX)
          .removeSuffix(ERASURE_SUFFIX)
      // Rebuilding the name rejects files that lacked the prefix or suffix, since removePrefix and
      // removeSuffix then return the name unchanged.
      if (file.name == ERASED_OWNER_PREFIX + key + ERASURE_SUFFIX && key.matches(OWNER_KEY_PATTERN)) {
        eraseOwnerFilesByKey(key)
      }
    }
  }

  /**
   * Works from the key alone, so it can run from a tombstone name.
   */
  private fun eraseOwnerFilesByKey(key: String): Boolean {
    val saved = "avatar-$key.jpg"
    val draft = "crop-$key.jpg"
    val savedDeleted = deleteScopedFilesAndVerify(dir, saved)
    val draftDeleted = deleteScopedFilesAndVerify(cacheDir, draft)
    val artifacts = legacyOwnerArtifacts()
    val legacyOwner = legacyOwnerFromArtifacts(artifacts)
    // True when some marker artifact names this key but the artifacts disagree overall, for
    // example a committed marker for this key beside a .tmp for another key. The legacy file is
    // then left in place and the call reports failure.
    val resolvedConflict = artifacts?.any { it.key == key } == true && legacyOwner?.key != key
    val legacyDeleted = when {
      resolvedConflict -> false
      // The legacy file and its marker are removed only when the combined marker names this key.
      legacyOwner?.key == key ->
          deleteScopedFilesAndVerify(dir, LEGACY_FILE) &&
              deleteScopedFilesAndVerify(dir, LEGACY_OWNER_FILE)
      else -> true
    }
    // Success is rechecked against a fresh listing, so a file that reappeared or a failed listing
    // gives false.
    return savedDeleted &&
        draftDeleted &&
        legacyDeleted &&
        !hasScopedFiles(dir, saved) &&
        !hasScopedFiles(cacheDir, draft) &&
        (legacyOwner?.key != key ||
            (!hasScopedFiles(dir, LEGACY_FILE) && !hasScopedFiles(dir, LEGACY_OWNER_FILE)))
  }

  /**
   * Gate used before and after most steps: a non-blank id, no tombstone in dir, and the fence's
   * own eligibility check.
   */
  private fun ownerMayUseStore(userId: String): Boolean =
      userId.isNotBlank() && !isOwnerErased(userId) && erasureFence.isEligible(userId)

  private fun isOwnerErased(userId: String): Boolean =
      userId.isNotBlank() &&
          File(dir, ERASED_OWNER_PREFIX + ownerKey(userId) + ERASURE_SUFFIX).exists()

  private fun ensureOwnerErasureTombstone(userId: String): Boolean {
    val tombstone = File(dir, ERASED_OWNER_PREFIX + ownerKey(userId) + ERASURE_SUFFIX)
    return try {
      // Creates the photo directory if needed, because the tombstone must sit beside the avatars
      // it guards.
      if (!dir.exists() && !dir.mkdirs()) return false
      if (!dir.isDirectory) return false
      if (tombstone.exists() && !tombstone.isFile) return false
      // createNewFile returns false when another caller created the file first; an existing
      // regular file still counts as success.
      if (!tombstone.exists() && !tombstone.createNewFile()) return tombstone.isFile
      // Opening in append mode leaves the content untouched, and syncing the descriptor puts the
      // tombstone on disk before any photo is deleted.
      FileOutputStream(tombstone, true).use { it.fd.sync() }
      tombstone.isFile
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Matches the base name and any name that extends it after a dot, which covers .tmp staging
   * files and .<nanoTime>.bak backups.
   */
  private fun deleteScopedFilesAndVerify(directory: File, baseName: String): Boolean {
    if (!directory.exists()) return true
    // A non-directory at the cleanup path fails closed.
    if (!directory.isDirectory) return false
    // A failed listing cannot prove deletion, so it counts as failure.
    val children = directory.listFiles() ?: return false
    val removed = children
        .filter { it.name == baseName || it.name.startsWith("$baseName.") }
        .fold(true) { allDeleted, file -> (!file.exists() || file.delete()) && allDeleted }
    return removed && !hasScopedFiles(directory, baseName)
  }

  /**
   * Answers true whenever it cannot be sure that nothing remains, such as a non-directory or a
   * failed listing.
   */
  private fun hasScopedFiles(directory: File, baseName: String): Boolean {
    if (!directory.exists()) return false
    if (!directory.isDirectory) return true
    return directory
        .listFiles()
        ?.any { it.name == baseName || it.name.startsWith("$baseName.") }
        ?: return true
  }

  /**
   * Replaces destination in four fenced steps: stage the bytes to name.tmp, move any current file
   * to name.<nanoTime>.bak and rename the staged file in, confirm a non-empty file is present,
   * then delete the backup. isCurrent is checked between steps, and any refusal, failed step or
   * exception goes to rollbackCandidate.
   */
  private fun writePreservingPrevious(
      destination: File,
      bytes: ByteArray,
      validatedUserId: String,
      isCurrent: () -> Boolean,
  ): Boolean {
    if (!isCurrent() || !ownerMayUseStore(validatedUserId)) return false
    val temp = File(destination.parentFile, "${destination.name}.tmp")
    val previous = File(
        destination.parentFile,
        "${destination.name}.${System.nanoTime()}.bak",
    )
    // Both flags live outside the try, so the catch branch rolls back with whatever state was
    // reached.
    var hasPrevious = false
    var replacedDestination = false
    return try {
      var candidateWritten = false
      val stagingAdmitted =
          erasureFence.commitIfEligible(validatedUserId) {
            destination.parentFile?.run { if (!exists()) mkdirs() }
            candidateWritten = writeBytesIfParentReady(temp, bytes)
          }
      // Nothing has touched destination yet, so removing the staged file is enough.
      if (!stagingAdmitted || !candidateWritten) {
        temp.delete()
        return false
      }
      if (!isCurrent()) {
        rollbackCandidate(validatedUserId, destination, temp, previous, hasPrevious, replacedDestination)
        return false
      }
      var installed = false
      val installAdmitted =
          erasureFence.commitIfEligible(validatedUserId) {
            hasPrevious = destination.exists()
            // If the backup rename succeeds but the staged rename fails, destination is missing
            // and replacedDestination is false; rollback then renames the backup back.
            installed =
                (!hasPrevious || destination.renameTo(previous)) &&
                    temp.renameTo(destination)
            replacedDestination = installed
          }
      if (!installAdmitted || !installed) {
        rollbackCandidate(
            validatedUserId,
            destination,
            temp,
            previous,
            hasPrevious,
            replacedDestination,
        )
        return false
      }
      if (!isCurrent()) {
        rollbackCandidate(
            validatedUserId,
            destination,
            temp,
            previous,
            hasPrevious,
            replacedDestination,
        )
        return false
      }
      var readable = false
      val readAdmitted =
          erasureFence.commitIfEligible(validatedUserId) {
            // A zero-length file or a non-file destination counts as a failed install.
            readable = destination.isFile && destination.length() > 0
          }
      if (!readAdmitted || !readable) {
        rollbackCandidate(
            validatedUserId,
            destination,
            temp,
            previous,
            hasPrevious,
            replacedDestination,
        )
        return false
      }
      if (hasPrevious) {
        var retired = false
        val retirementAdmitted =
            erasureFence.commitIfEligible(validatedUserId) {
              // A backup that is already missing counts as retired.
              retired = !previous.exists() || previous.delete()
            }
        if (!retirementAdmitted || !retired) {
          rollbackCandidate(
              validatedUserId,
              destination,
              temp,
              previous,
              hasPrevious,
              replacedDestination,
          )
          return false
        }
      }
      true
    } catch (_: Exception) {
      rollbackCandidate(
          validatedUserId,
          destination,
          temp,
          previous,
          hasPrevious,
          replacedDestination,
      )
      false
    }
  }

  private fun rollbackCandidate(
      validatedUserId: String,
      destination: File,
      temp: File,
      previous: File,
      hasPrevious: Boolean,
      replacedDestination: Boolean,
  ) {
    var recovered = false
    val recoveryAdmitted =
        erasureFence.commitIfEligible(validatedUserId) {
          // Deletes the new file only if it was installed, then moves the backup back if
          // destination is free. Example: with a previous avatar and a failed staged rename,
          // destination is absent, the backup is renamed back and recovered is true.
          if (replacedDestination && destination.exists()) destination.delete()
          recovered = !hasPrevious ||
              !previous.exists() ||
              (!destination.exists() && previous.renameTo(destination))
          temp.delete()
        }
    // When the fence refuses, the backup is left where readRecoverable can still find it.
    if (!recoveryAdmitted) {
      // Fence refused: drop the installed candidate and the staging file.
      if (replacedDestination) destination.delete()
      temp.delete()
    } else if (!recovered) {
      // Recovery unproven: keep the backup, drop only the staging file.
      temp.delete()
    }
  }

  private fun writeBytesIfParentReady(file: File, bytes: ByteArray): Boolean {
    // Creates the parent when it is missing, and write errors become false instead of exceptions.
    if (file.parentFile?.isDirectory != true && file.parentFile?.mkdirs() != true) return false
    return runCatching { file.writeBytes(bytes); true }.getOrDefault(false)
  }

  private fun readOwned(
      userId: String,
      destination: File,
      isCurrent: () -> Boolean,
  ): ByteArray? {
    if (!isCurrent() || !ownerMayUseStore(userId)) return null
    // The second check discards bytes read while the caller or the owner stopped being current.
    return readOwnedForOperation(userId, destination)?.takeIf {
      isCurrent() && ownerMayUseStore(userId)
    }
  }

  /**
   * Used inside operations that have already checked isCurrent. It reads through the fence and
   * rechecks erasure afterwards.
   */
  private fun readOwnedForOperation(userId: String, destination: File): ByteArray? {
    if (!ownerMayUseStore(userId)) return null
    var bytes: ByteArray? = null
    val readAdmitted =
        erasureFence.commitIfEligible(userId) { bytes = readRecoverable(destination) }
    return bytes.takeIf { readAdmitted && ownerMayUseStore(userId) }
  }

  /**
   * Null means the owner is ineligible, the fence refused, or the snapshot could not be built.
   */
  private fun readLegacySnapshot(userId: String): LegacySnapshot? {
    if (!ownerMayUseStore(userId)) return null
    var snapshot: LegacySnapshot? = null
    val readAdmitted =
        erasureFence.commitIfEligible(userId) { snapshot = computeLegacySnapshot() }
    return snapshot.takeIf { readAdmitted && ownerMayUseStore(userId) }
  }

  /**
   * Exceptions become null, which callers treat as a failed operation rather than as an absent
   * legacy file.
   */
  private fun computeLegacySnapshot(): LegacySnapshot? = runCatching {
    val legacy = File(dir, LEGACY_FILE)
    val bytes = readRecoverable(legacy)
    LegacySnapshot(
        exists = legacy.exists() ||
            legacy.parentFile?.listFiles()?.any {
              it.name.startsWith("${legacy.name}.") && it.name.endsWith(".bak")
            } == true,
        bytes = bytes,
        owner = legacyOwnerFromDisk())
  }.getOrNull()

  /**
   * Removes the global file and its siblings only while the marker on disk names this owner. The
   * marker itself is kept, so the key stays recorded.
   */
  private fun deleteLegacy(userId: String, isCurrent: () -> Boolean): Boolean {
    if (!isCurrent() || !ownerMayUseStore(userId)) return false
    var deleted = false
    val deletionAdmitted =
        erasureFence.commitIfEligible(userId) {
          deleted =
              legacyOwnerFromDisk()?.key == ownerKey(userId) &&
                  deleteScopedFilesAndVerify(dir, LEGACY_FILE)
        }
    return deletionAdmitted && deleted && isCurrent() && ownerMayUseStore(userId)
  }

  private fun readRecoverable(destination: File): ByteArray? {
    // Backups are used only when the main file is missing, empty or unreadable; the newest
    // readable backup by modification time wins.
    readFile(destination)?.let { return it }
    val parent = destination.parentFile ?: return null
    return parent.listFiles()
        ?.filter { it.name.startsWith("${destination.name}.") && it.name.endsWith(".bak") }
        ?.sortedByDescending(File::lastModified)
        ?.firstNotNullOfOrNull(::readFile)
  }

  private fun deleteScopedFiles(directory: File, baseName: String) {
    directory.listFiles()
        ?.filter { it.name == baseName || it.name.startsWith("$baseName.") }
        ?.forEach(File::delete)
  }

  private data class LegacyOwner(val key: String, val committed: Boolean)

  /**
   * Returns null when the listing fails and an empty list when the directory is absent. Each
   * marker, staging or backup file becomes one entry, and any content not of the form phase:key
   * with a 24-hex key becomes the invalid owner.
   */
  private fun legacyOwnerArtifacts(): List<LegacyOwner>? {
    val marker = File(dir, LEGACY_OWNER_FILE)
    if (!dir.exists()) return emptyList()
    val children = dir.listFiles() ?: return null
    return children
        .filter {
          it.name == marker.name ||
              it.name == "${marker.name}.tmp" ||
              it.name.startsWith("${marker.name}.") && it.name.endsWith(".bak")
        }
        .map { file ->
          val raw = readFile(file)?.toString(Charsets.UTF_8)
          // limit = 2 keeps everything after the first colon as the key, so a key with extra
          // colons fails the pattern.
          val parts = raw?.trim()?.split(':', limit = 2)
          val phase = parts?.getOrNull(0)
          val key = parts?.getOrNull(1)
          if (key != null &&
              key.matches(OWNER_KEY_PATTERN) &&
              (phase == LEGACY_PENDING || phase == LEGACY_COMMITTED)) {
            LegacyOwner(key, committed = phase == LEGACY_COMMITTED)
          } else {
            LegacyOwner(INVALID_OWNER, committed = false)
          }
        }
  }

  /**
   * Combines the artifacts. Null means invalid, an empty list means unowned, and any invalid entry
   * or any disagreement means invalid. Otherwise the result is the shared key, committed if any
   * artifact is; for example, a committed marker plus a pending .tmp for the same key give a
   * committed owner.
   */
  private fun legacyOwnerFromArtifacts(artifacts: List<LegacyOwner>?): LegacyOwner? {
    if (artifacts == null) return LegacyOwner(INVALID_OWNER, committed = false)
    if (artifacts.isEmpty()) return null
    val key = artifacts.first().key
    return if (key == INVALID_OWNER || artifacts.any { it.key != key }) {
      LegacyOwner(INVALID_OWNER, committed = false)
    } else {
      LegacyOwner(key, committed = artifacts.any { it.committed })
    }
  }

  private fun legacyOwnerFromDisk(): LegacyOwner? =
      legacyOwnerFromArtifacts(legacyOwnerArtifacts())

  private data class LegacySnapshot(
      val exists: Boolean,
      val bytes: ByteArray?,
      val owner: LegacyOwner?,
  )

  /**
   * Writes phase:key through the same staged replace as avatars, so the marker gets .tmp and .bak
   * siblings that legacyOwnerArtifacts also reads.
   */
  private fun writeLegacyOwner(
      key: String,
      validatedUserId: String,
      committed: Boolean,
      isCurrent: () -> Boolean,
  ): Boolean {
    val marker = File(dir, LEGACY_OWNER_FILE)
    val snapshot = readLegacySnapshot(validatedUserId) ?: return false
    val existing = snapshot.owner
    if (existing != null && existing.key != key) return false
    // A committed marker is never downgraded or rewritten; the call then only reports whether the
    // caller is still current.
    if (existing != null && existing.committed) return isCurrent()
    if (!isCurrent()) return false
    val phase = if (committed) LEGACY_COMMITTED else LEGACY_PENDING
    val payload = "$phase:$key".toByteArray(Charsets.UTF_8)
    return writePreservingPrevious(marker, payload, validatedUserId, isCurrent)
  }

  private fun readFile(file: File): ByteArray? =
      runCatching { file.takeIf { it.isFile && it.length() > 0 }?.readBytes() }.getOrNull()

  companion object {
    private const val LEGACY_FILE = "avatar.jpg"
    private const val LEGACY_OWNER_FILE = "avatar.legacy-owner"
    private const val LEGACY_PENDING = "pending"
    private const val LEGACY_COMMITTED = "committed"
    // Contains characters outside the key pattern, so it can never equal a real owner key.
    private const val INVALID_OWNER = "!invalid-owner!"
    private const val ERASED_OWNER_PREFIX = "erased-owner-"
    private const val ERASURE_SUFFIX = ".tombstone"
    // Matches the output of ownerKey: 12 digest bytes written as 24 lowercase hex digits.
    private val OWNER_KEY_PATTERN = Regex("[0-9a-f]{24}")

    // Every user id hashes to 32 bytes, and the first 12 become 24 hex characters; equal ids
    // always give the same key.
    private fun ownerKey(userId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(userId.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it) }

    // Companion members are shared by every instance in the process, so all stores serialize on
    // one lock and share one set of blocked directories.
    private val lock = Any()
    private val legacyReservationFailures = mutableSetOf<String>()

    fun from(context: Context): ProfilePhotoStore {
      // Uses the application context's files and cache directories, so every caller gets the same
      // paths.
      val app = context.applicationContext
      return fromAppDirectories(app.filesDir, app.cacheDir)
    }

    // Here the fence directory sits under filesDir/owner-erasure, outside the profile folder that
    // holds the avatars.
    internal fun fromAppDirectories(filesDir: File, cacheDir: File): ProfilePhotoStore =
        ProfilePhotoStore(
            dir = File(filesDir, "profile"),
            cacheDir = File(cacheDir, "profile"),
            erasureDirectory = File(filesDir, "owner-erasure"),
        )
  }
}
