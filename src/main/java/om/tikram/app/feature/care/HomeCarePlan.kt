package om.tikram.app.feature.care

import java.security.MessageDigest
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.session.Hex
import om.tikram.app.data.session.LocalStore

/**
 * The phone's local mirror of a customer's personal care plan:
 * which care tasks they opted into or declined, when each is next due, and which task the
 * next prompt came from.
 *
 * The plan is stored per owner, under a key derived from `userId|householdId`, so nothing
 * stored under a different owner's key is ever read. Nothing is stored while nobody is
 * signed in.
 */
class HomeCarePlan(
    private val store: LocalStore,
    private val owner: () -> String? = { storedOwner(store) },
) {
    /** The token of the current owner, or null when there is none. */
    fun ownerToken(): String? = currentOwner()?.let(::tokenOf)

    /**
     * The signed-in identity the plan is attributed to, or null when nobody is signed in or
     * that owner's token has been revoked.
     */
    private fun currentOwner(): String? {
        val o = owner() ?: return null
        val revoked = store.get(REVOKED_KEY) ?: return o
        // When the stored revoked token equals this owner's token, the owner counts as signed out,
        // so their plan is neither read nor written until that marker changes.
        return if (revoked != tokenOf(o)) o else null
    }

    fun snapshot(): CareSnapshot = synchronized(LOCK) { key()?.let(::load) ?: CareSnapshot() }

    /**
     * A problem conversation has just started; remember its matching task as the source of the
     * next prompt. A task that was already opted into or declined is not remembered.
     */
    fun noteProblem(path: String?) = edit { snap ->
        val task = path
            ?.let(CareTask::matching)
            ?.takeIf { snap.row(it).let { r -> !r.optedIn && !r.declined } }
        // A path with no matching task, or one whose task is already answered, clears any earlier
        // pending prompt rather than keeping it.
        snap.copy(promptTaskId = task?.id)
    }

    /**
     * Bind the pending prompt source to the job it offered, so that prompt can confirm later.
     * A no-op when nothing is pending. At most [MAX_PROMPT_JOBS] jobs are kept; the oldest go first.
     */
    fun bindPromptToJob(jobId: String) = edit {
        val source = it.promptTaskId ?: return@edit it
        val jobs = LinkedHashMap(it.promptJobs)
        // A plain put on an existing key keeps that key's old position, so the key is removed
        // first to move it to the end of the insertion order.
        jobs.remove(jobId) // re-insert so this becomes the newest
        jobs[jobId] = source
        // Insertion order makes the first key the oldest. With 20 jobs stored, binding a 21st
        // drops the first.
        while (jobs.size > MAX_PROMPT_JOBS) jobs.remove(jobs.keys.first())
        it.copy(promptTaskId = null, promptJobs = jobs)
    }

    /**
     * The task a prompt job would confirm, or null when the job is unknown or its task has
     * already been opted into or declined.
     */
    fun promptTask(jobId: String?): CareTask? = synchronized(LOCK) {
        jobId ?: return null
        val snap = key()?.let(::load) ?: return null
        val stored = snap.promptJobs[jobId] ?: return null
        // The row is checked again here, so a job whose task was answered after binding no longer
        // yields a task.
        CareTask.byId(stored)?.takeIf { snap.row(it).let { r -> !r.optedIn && !r.declined } }
    }

    // ── intents ────────────────────────────────────────────────────────────

    /** Record whether the customer has the item at home, for tasks that ask about it. */
    fun answerHome(taskId: String, hasItem: Boolean) = edit {
        val task = CareTask.byId(taskId) ?: return@edit null
        if (!task.asksHome) return@edit null
        put(it, it.row(task).copy(hasItem = hasItem))
    }

    /** Opt in, ending any prompt that came from this task. */
    fun optIn(taskId: String) = edit { snap ->
        val task = CareTask.byId(taskId) ?: return@edit null
        put(answered(snap, task), snap.row(task).copy(optedIn = true, declined = false))
    }

    /**
     * Decline a suggestion outright, clearing its due date and ending any prompt that came
     * from this task.
     */
    fun decline(taskId: String) = edit { snap ->
        val task = CareTask.byId(taskId) ?: return@edit null
        val row = snap.row(task)
        put(
            answered(snap, task),
            row.copy(optedIn = false, declined = true, dueOn = null, notifiedFor = null),
        )
    }

    /**
     * Set the next care date. Requires opt-in and an ISO date; the notified marker is kept
     * only when the date is unchanged.
     */
    fun setDate(taskId: String, iso: String) = edit {
        val task = CareTask.byId(taskId)
        val row = task?.let(it::row)
        // The pattern checks only the digit shape, not whether the date exists on the calendar.
        if (!ISO.matches(iso) || row == null || !row.optedIn) return@edit null
        // A changed date drops the notified marker, so the reminder for the new date can be shown
        // again.
        put(it, row.copy(dueOn = iso, notifiedFor = if (row.dueOn == iso) row.notifiedFor else null))
    }

    /**
     * "Remind me a week later". An overdue reminder is pushed a week from [today]; one dated in
     * the future is pushed a week from its due date. The notified marker is cleared.
     */
    fun snooze(taskId: String, today: String) = edit {
        val task = CareTask.byId(taskId)
        val row = task?.let(it::row)
        if (row == null || !row.optedIn) return@edit null
        // Plain string comparison works because yyyy-MM-dd dates sort the same way as text. A task
        // due three days ahead moves to ten days ahead; an overdue one moves to seven days from
        // today.
        val from = row.dueOn?.takeIf { d -> d >= today } ?: today
        put(it, row.copy(dueOn = MuscatClock.addDays(from, 7), notifiedFor = null))
    }

    /** "Mark done": records [today] as the last done date and clears the due date. */
    fun markDone(taskId: String, today: String) = edit {
        val task = CareTask.byId(taskId)
        val row = task?.let(it::row)
        if (row == null || !row.optedIn) return@edit null
        put(it, row.copy(dueOn = null, lastDoneOn = today, notifiedFor = null))
    }

    /** Record that the reminder for the current due date has been shown. */
    fun markNotified(taskId: String) = edit {
        val task = CareTask.byId(taskId)
        val row = task?.let(it::row)
        // When no due date is set there is nothing to mark, so the edit is a no-op.
        val due = row?.dueOn ?: return@edit null
        put(it, row.copy(notifiedFor = due))
    }

    // ── storage ────────────────────────────────────────────────────────────

    /** Load, apply [block], persist unless it returns null. Serialized under [LOCK]. */
    private fun edit(block: (CareSnapshot) -> CareSnapshot?) = synchronized(LOCK) {
        // While nobody is signed in, every edit is a no-op.
        val k = key() ?: return@synchronized
        val updated = block(load(k)) ?: return@synchronized
        save(k, updated)
    }

    /**
     * The per-owner key this snapshot lives under, or null when nobody is signed in.
     * The legacy, ownerless blob is never read; it is dropped when found.
     */
    private fun key(): String? {
        // This runs on every read and write, including snapshot(). The ownerless blob is deleted
        // as soon as it is seen, so it can never be attributed to whoever is signed in now.
        if (store.get(KEY) != null) store.put(KEY, null)
        return currentOwner()?.let(::keyFor)
    }

    /** Copy-with on the row map, dropping a row that is back at baseline. */
    private fun put(snap: CareSnapshot, row: CareRow): CareSnapshot {
        val rows = LinkedHashMap(snap.rows)
        // A row equal to a fresh CareRow carries no state. Removing it lets save() delete the
        // whole key once nothing else is left.
        if (row == CareRow(row.taskId)) rows.remove(row.taskId) else rows[row.taskId] = row
        return snap.copy(rows = rows)
    }

    /** Answering a task ends it as a prompt source, pending or bound to a job. */
    private fun answered(snap: CareSnapshot, task: CareTask): CareSnapshot = snap.copy(
        promptTaskId = snap.promptTaskId.takeIf { it != null && it != task.id },
        promptJobs = snap.promptJobs.filterValues { it != task.id },
    )

    private fun load(key: String): CareSnapshot {
        val hex = store.get(key) ?: return CareSnapshot()
        // Any malformed cache degrades to an empty snapshot rather than failing.
        return try {
            // A hex, codec or decode failure yields an empty snapshot. The next edit then saves
            // over the unreadable value.
            decode(CmfCodec.decodeObject(Hex.decode(hex)))
        } catch (e: Exception) {
            CareSnapshot()
        }
    }

    /** Persist under [key], or remove it when the snapshot holds nothing. */
    private fun save(key: String, snap: CareSnapshot) {
        // An empty snapshot removes the key instead of storing an empty object.
        if (snap.promptTaskId == null && snap.promptJobs.isEmpty() && snap.rows.isEmpty()) {
            store.put(key, null)
        } else {
            store.put(key, Hex.encode(CmfCodec.encode(encode(snap))))
        }
    }

    companion object {
        /** The legacy ownerless key, also the prefix of every per-owner key. */
        const val KEY = "home_care_cmf"

        /** Holds the token of an owner whose plan must not be read. */
        const val REVOKED_KEY = "home_care_revoked"

        /** The owner `userId|householdId`, or null when either part is absent or blank. */
        fun ownerOf(userId: String?, householdId: String?): String? {
            if (userId.isNullOrBlank() || householdId.isNullOrBlank()) return null
            return "${userId.trim()}|${householdId.trim()}"
        }

        /**
         * The owner behind the active customer context: `user_id` from the [store] and the
         * household from `active_context`. Null when there is no such context.
         */
        fun storedOwner(store: LocalStore): String? {
            val parts = store.get("active_context")?.split("|") ?: return null
            // active_context must split into exactly four parts, the first being "customer"; the
            // second is the household id.
            if (parts.size != 4 || parts[0] != "customer") return null
            return ownerOf(store.get("user_id"), parts[1])
        }

        /**
         * The 64 hex digits of the SHA-256 digest are cut to the first 32. This gives a per-owner
         * key of "home_care_cmf:" followed by 32 hex characters, without storing the raw user or
         * household id.
         */
        fun tokenOf(owner: String): String =
            Hex.encode(
                MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8)),
            ).take(32)

        /** The per-owner storage key. */
        fun keyFor(owner: String): String = KEY + ":" + tokenOf(owner)

        private const val MAX_PROMPT_JOBS = 20
        /**
         * The lock lives in the companion, so edits are serialized across every instance,
         * whichever store each one uses.
         */
        private val LOCK = Any()
        private val ISO = Regex("""\d{4}-\d{2}-\d{2}""")

        fun encode(snap: CareSnapshot): CmfObject = cmfObject {
            put("prompt_task_id", snap.promptTaskId)
            if (snap.promptJobs.isNotEmpty()) {
                putList("prompt_jobs", snap.promptJobs.entries.toList()) { (jobId, task) ->
                    cmfObject {
                        put("job_id", jobId)
                        put("task_id", task)
                    }
                }
            }
            // Only rows that differ from baseline are stored, sorted by task id.
            val tasks = snap.rows.values.filter { it != CareRow(it.taskId) }.sortedBy { it.taskId }
            if (tasks.isNotEmpty()) {
                putList("tasks", tasks) { row ->
                    cmfObject {
                        put("task_id", row.taskId)
                        put("opted_in", row.optedIn)
                        put("declined", row.declined)
                        put("has_item", row.hasItem)
                        put("care_due", row.dueOn)
                        put("last_done_on", row.lastDoneOn)
                        put("notified_for", row.notifiedFor)
                    }
                }
            }
        }

        fun decode(obj: CmfObject): CareSnapshot {
            // Unknown task ids and malformed dates are dropped.
            val rows = LinkedHashMap<String, CareRow>()
            for (row in obj.objects("tasks") { it }) {
                val id = row.string("task_id") ?: continue
                // Rows for task ids that CareTask does not know are skipped.
                CareTask.byId(id) ?: continue
                rows[id] = CareRow(
                    taskId = id,
                    optedIn = row.bool("opted_in") == true,
                    declined = row.bool("declined") == true,
                    hasItem = row.bool("has_item"),
                    dueOn = row.string("care_due")?.takeIf { ISO.matches(it) },
                    lastDoneOn = row.string("last_done_on")?.takeIf { ISO.matches(it) },
                    notifiedFor = row.string("notified_for")?.takeIf { ISO.matches(it) },
                )
            }
            val promptJobs = LinkedHashMap<String, String>()
            for (entry in obj.objects("prompt_jobs") { it }) {
                val jobId = entry.string("job_id")?.takeIf { it.isNotBlank() } ?: continue
                val task = entry.string("task_id")?.takeIf { CareTask.byId(it) != null } ?: continue
                promptJobs[jobId] = task
            }
            return CareSnapshot(
                promptTaskId = obj.string("prompt_task_id")?.takeIf { CareTask.byId(it) != null },
                promptJobs = promptJobs,
                rows = rows,
            )
        }
    }
}
