package om.tikram.app.feature.feedback

import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/**
 * Local queue of reports. Each report is stored as a JSON file in [dir], with its screenshot in a
 * sibling file keyed by the report id.
 */
class FeedbackOutbox(
    private val dir: File,
    private val state: MutableStateFlow<Map<String, ReportOutcome>>,
) {

    @Synchronized
    private fun write(report: QueuedReport, screenshot: ByteArray?) {
        var failure: IOException? = null
        // A false result from the fence is reported before any write error caught inside it.
        if (!withReportFence(report) {
                try {
                    writeLocal(report, screenshot)
                } catch (error: IOException) {
                    failure = error
                }
            }) {
            throw IOException("Owner erasure prevented report persistence")
        }
        failure?.let { throw it }
    }

    private fun writeLocal(report: QueuedReport, screenshot: ByteArray?) {
        dir.mkdirs()
        // Ids are write-once. A leftover temp, backup or screenshot file is never overwritten or
        // adopted by a new report.
        if (reportFile(report.id).exists() || tempFile(report.id).exists() ||
            backupFile(report.id).exists() || screenshotFile(report.id).exists()
        ) {
            throw IOException("Report id is already committed")
        }
        try {
            // The screenshot is written before the report, so a committed report never points to a
            // missing screenshot.
            screenshot?.let { screenshotFile(report.id).writeBytes(it) }
            if (!saveLocal(report)) {
                throw IOException("Report could not be saved")
            }
        } catch (error: IOException) {
            // Keep the screenshot only if a committed report still refers to it.
            if (!reportFile(report.id).isFile) screenshotFile(report.id).delete()
            val temporary = tempFile(report.id)
            if (temporary.isFile) temporary.delete()
            throw error
        }
    }

    @Synchronized
    private fun save(report: QueuedReport): Boolean {
        var saved = false
        val admitted = withReportFence(report) { saved = saveLocal(report) }
        return admitted && saved
    }

    private fun saveLocal(report: QueuedReport): Boolean {
        // With requireExisting false, a first save with no stored siblings passes the check.
        if (!ownedSiblingGroupIsSafe(report, requireExisting = false)) return false
        val destination = reportFile(report.id)
        val temporary = tempFile(report.id)
        val backup = backupFile(report.id)
        val encodedReport = JSON.encodeToString(QueuedReport.serializer(), report)
        try {
            dir.mkdirs()
            temporary.writeText(encodedReport)
            if (!temporary.renameTo(destination)) {
                // Rename failed: write in place, keeping a backup to restore if verification fails.
                if (destination.isFile) destination.copyTo(backup, overwrite = true)
                try {
                    destination.writeText(encodedReport)
                    if (runCatching { JSON.decodeFromString(QueuedReport.serializer(), destination.readText()) }.getOrNull() != report) {
                        throw IOException("Report update could not be verified")
                    }
                } catch (error: IOException) {
                    if (backup.isFile) runCatching { backup.copyTo(destination, overwrite = true) }
                    throw error
                }
            }
            val persisted = destination
            // Both the rename path and the in-place path are re-read here. A mismatch returns
            // false rather than throwing.
            if (runCatching { JSON.decodeFromString(QueuedReport.serializer(), persisted.readText()) }.getOrNull() != report) return false
            // Temp and backup files are removed only after the stored report reads back equal.
            temporary.delete()
            backup.delete()
            return true
        } catch (error: IOException) {
            // A logging failure must not turn the false result into an exception.
            runCatching { Log.w("FeedbackOutbox", "report ${report.id} could not be saved", error) }
            return false
        }
    }

    @Synchronized
    private fun remove(report: QueuedReport): Boolean {
        var removed = false
        val admitted = withReportFence(report) {
            if (!ownedSiblingGroupIsSafe(report, requireExisting = true)) return@withReportFence
            reportFile(report.id).delete()
            screenshotFile(report.id).delete()
            tempFile(report.id).delete()
            backupFile(report.id).delete()
            // Removal counts only if all four sibling files are gone.
            removed = listOf(reportFile(report.id), screenshotFile(report.id), tempFile(report.id), backupFile(report.id)).none(File::exists)
        }
        return admitted && removed
    }

    private fun ownedSiblingGroupIsSafe(report: QueuedReport, requireExisting: Boolean): Boolean {
        if (!safeReportId(report.id)) return false
        val absolute = runCatching { dir.absoluteFile }.getOrNull() ?: return false
        val root = runCatching { dir.canonicalFile }.getOrNull() ?: return false
        // A directory reached through a symlink has a canonical path that differs from its
        // absolute path, so it is refused before any file in it is read.
        if (root != absolute || !dir.isDirectory) return false
        val siblings = listOf(reportFile(report.id), tempFile(report.id), backupFile(report.id)).filter(File::exists)
        if (requireExisting && siblings.isEmpty()) return false
        val screenshot = screenshotFile(report.id)
        if (screenshot.exists() && !safeChild(screenshot, root)) return false
        // Every stored copy must belong to the same owner; pre-auth and ownerless reports must also match the claim.
        return siblings.all { file ->
            safeChild(file, root) && runCatching { JSON.decodeFromString(QueuedReport.serializer(), file.readText()) }.getOrNull()?.let {
                // Id and owner must always match. A named owner that is not pre-auth is enough on
                // its own. Pre-auth and ownerless copies must also carry no claim, or the same
                // claim.
                it.id == report.id && it.owner == report.owner &&
                    (report.owner != null && !report.owner.startsWith("pre-auth:") ||
                        (it.claimOwner == null || it.claimOwner == report.claimOwner) &&
                        (it.claimedAs == null || it.claimedAs == report.claimedAs))
            } == true
        }
    }

    @Synchronized
    private fun eraseOwnerFiles(ownerId: String): Boolean {
        val absolute = runCatching { dir.absoluteFile }.getOrNull() ?: return false
        val root = runCatching { dir.canonicalFile }.getOrNull() ?: return false
        if (root != absolute) {
            return false
        }
        // With no directory there is nothing to delete, but cached outcomes for the owner are
        // still dropped.
        if (!dir.exists()) {
            state.value = state.value.filterValues { it.owner != ownerId }
            return true
        }
        if (!dir.isDirectory) {
            return false
        }
        val entries = dir.listFiles() ?: return false
        val candidates = entries.filter {
            it.name.endsWith(".json") || it.name.endsWith(".json.tmp") || it.name.endsWith(".json.bak")
        }
        var complete = true
        val validRows = mutableMapOf<String, MutableList<Pair<File, QueuedReport>>>()
        val attemptedIds = mutableSetOf<String>()
        for (file in candidates) {
            val id = when {
                // For example, "a1.json.tmp" maps to id "a1".
                file.name.endsWith(".json.tmp") -> file.name.removeSuffix(".json.tmp")
                file.name.endsWith(".json.bak") -> file.name.removeSuffix(".json.bak")
                else -> file.name.removeSuffix(".json")
            }
            // The id is remembered so that valid siblings sharing an unreadable or unsafe id are
            // left alone.
            if (!safeReportId(id) || !safeChild(file, root)) {
                complete = false
                attemptedIds.add(id)
                continue
            }
            val report = runCatching { JSON.decodeFromString(QueuedReport.serializer(), file.readText()) }.getOrNull()
            if (report == null || report.id != id) {
                complete = false
                attemptedIds.add(id)
                continue
            }
            validRows.getOrPut(id) { mutableListOf() }.add(file to report)
        }
        for ((id, files) in validRows) {
            if (id in attemptedIds) continue
            val reports = files.map { it.second }
            if (reports.none { it.owner == ownerId }) continue
            // A group with mixed owners is kept whole and the erasure is reported incomplete.
            if (reports.any { it.owner != ownerId }) {
                complete = false
                continue
            }
            val screenshot = screenshotFile(id)
            if (screenshot.exists() && !safeChild(screenshot, root)) {
                complete = false
                continue
            }
            if (files.any { (file, _) -> !file.delete() }) {
                complete = false
            }
            if (screenshot.exists() && !screenshot.delete()) {
                complete = false
            }
            // Existence is rechecked, so any file still present marks the erasure incomplete.
            if (files.any { (file, _) -> file.exists() } || screenshot.exists()) {
                complete = false
            }
        }
        // Screenshots without any readable report record cannot be attributed to an owner.
        val indexedIds = validRows.keys
        // Orphan screenshots are not deleted. They only mark the erasure incomplete.
        entries.filter { it.name.endsWith(".jpg") }.forEach { screenshot ->
            if (screenshot.name.removeSuffix(".jpg") !in indexedIds) {
                complete = false
            }
        }
        // Cached outcomes are dropped even when file erasure is incomplete.
        state.value = state.value.filterValues { it.owner != ownerId }
        return complete
    }

}
