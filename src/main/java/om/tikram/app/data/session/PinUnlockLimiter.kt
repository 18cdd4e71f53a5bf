/*
 * Throttles PIN unlock attempts by keeping a failure count, a wait deadline and a last-seen time
 * under one durable key. Both status and recordFailure first pass through stateAt, which reloads
 * the record and may rewrite it to follow the clock. recordFailure counts a failure only when no
 * wait is running, stores the new deadline and then reports through status. recordSuccess removes
 * the record. Any failed write throws IllegalStateException.
 */
package om.tikram.app.data.session

/**
 * Counts failed PIN unlocks in durable storage. From the fifth failure each further attempt
 * must wait a doubling delay; at ten failures reauthentication is required. Deadlines are
 * shifted forward when the clock is seen moving backwards.
 */
class PinUnlockLimiter(
    private val local: LocalStore,
) {
    /**
     * waitSeconds is rounded up to whole seconds, and it is zero both when nothing is pending and
     * when reauthentication is required.
     */
    data class Status(
        val failures: Int,
        val waitSeconds: Int,
        val reauthenticationRequired: Boolean,
    ) {
        val isWaiting: Boolean get() = waitSeconds > 0
    }

    fun status(nowMillis: Long = System.currentTimeMillis()): Status {
        val state = stateAt(nowMillis)
        if (state.failures >= MAX_FAILURES) {
            return Status(MAX_FAILURES, 0, reauthenticationRequired = true)
        }
        // An expired deadline is clamped to zero instead of going negative.
        val remaining = (state.blockedUntil - nowMillis).coerceAtLeast(0L)
        return Status(state.failures, secondsCeiling(remaining), reauthenticationRequired = false)
    }

    /**
     * Counts one failure, unless a wait is still running, in which case the current status is returned.
     */
    fun recordFailure(nowMillis: Long = System.currentTimeMillis()): Status {
        val state = stateAt(nowMillis)
        if (state.failures >= MAX_FAILURES) {
            return Status(MAX_FAILURES, 0, reauthenticationRequired = true)
        }

        val remaining = (state.blockedUntil - nowMillis).coerceAtLeast(0L)
        // Attempts made during a wait are not counted, so fast retries neither lengthen the wait
        // nor reach the cap sooner.
        if (remaining > 0L) {
            return Status(
                failures = state.failures,
                waitSeconds = secondsCeiling(remaining),
                reauthenticationRequired = false,
            )
        }

        val failures = state.failures + 1
        // For example, failures 1 to 4 set no deadline, the 5th waits 30 s, the 6th 60 s and the
        // 9th 480 s, and the 10th requires reauthentication.
        val deadline = if (failures >= MAX_FAILURES) {
            0L
        } else if (failures >= FIRST_WAIT_FAILURE) {
            saturatingAdd(nowMillis, waitForFailure(failures))
        } else {
            0L
        }
        // Recording now as lastSeenAt anchors later backward-clock checks at this write.
        writeState(StoredState(failures, deadline, nowMillis))
        return status(nowMillis)
    }

    fun recordSuccess() {
        // If the key is absent, readState starts again from zero failures.
        if (!local.putDurable("pin_unlock_state", null)) {
            throw IllegalStateException("PIN attempt state could not be cleared")
        }
    }

    private fun stateAt(nowMillis: Long): StoredState {
        val state = readState()
        // Once the total has already required reauthentication, the clock is intentionally irrelevant.
        if (state.failures >= MAX_FAILURES) return state

        // While a wait runs, lastSeenAt advances in steps of at least one second and never past
        // blockedUntil, which limits how often the record is written.
        if (nowMillis >= state.lastSeenAt) {
            val waiting = state.blockedUntil > state.lastSeenAt
            if (waiting && nowMillis - state.lastSeenAt >= SEEN_STEP_MILLIS) {
                return state.copy(
                    lastSeenAt = minOf(nowMillis, state.blockedUntil),
                ).also { writeState(it) }
            }
            return state
        }

        // When the clock goes backwards, the wait that remained at the last sighting restarts from
        // now. For example, with lastSeenAt 100_000, blockedUntil 130_000 and now 40_000,
        // blockedUntil becomes 70_000.
        val remainingWhenLastSeen = (state.blockedUntil - state.lastSeenAt).coerceAtLeast(0L)
        return state.copy(
            blockedUntil = saturatingAdd(nowMillis, remainingWhenLastSeen),
            lastSeenAt = nowMillis,
        ).also { writeState(it) }
    }

    private fun readState(): StoredState {
        val encoded = local.get("pin_unlock_state") ?: return StoredState(0, 0L, 0L)
        val fields = encoded.split(*charArrayOf())
        val failures = fields.getOrNull(0)?.toIntOrNull()
        val blockedUntil = fields.getOrNull(1)?.toLongOrNull()
        val lastSeenAt = fields.getOrNull(2)?.toLongOrNull()
        // Missing, non-numeric or out-of-range fields all fall into the exhausted state.
        if (
            failures == null || blockedUntil == null || lastSeenAt == null ||
            failures !in 0..MAX_FAILURES ||
            blockedUntil < 0L || lastSeenAt < 0L
        ) {
            // Corrupt persistence counts as exhausted attempts rather than a reset.
            return StoredState(MAX_FAILURES, 0L, 0L)
        }
        return StoredState(failures, blockedUntil, lastSeenAt)
    }

    private fun writeState(state: StoredState) {
        val encoded = "${state.failures}|${state.blockedUntil}|${state.lastSeenAt}"
        if (!local.putDurable("pin_unlock_state", encoded)) {
            throw IllegalStateException("PIN attempt state could not be saved")
        }
    }

    private data class StoredState(
        val failures: Int,
        val blockedUntil: Long,
        val lastSeenAt: Long,
    )

    companion object {
        const val BASE_WAIT_MILLIS = 30_000L
        const val FIRST_WAIT_FAILURE = 5
        const val MAX_FAILURES = 10
        private const val SEEN_STEP_MILLIS = 1_000L

        /**
         * The wait is 30 s times 2 raised to the number of failures past the fifth.
         */
        private fun waitForFailure(failures: Int): Long =
            (1L shl (failures - FIRST_WAIT_FAILURE)) * BASE_WAIT_MILLIS

        /**
         * This caps the sum at Long.MAX_VALUE instead of wrapping to a negative deadline.
         */
        private fun saturatingAdd(first: Long, second: Long): Long =
            if (first <= Long.MAX_VALUE - second) first + second else Long.MAX_VALUE

        private fun secondsCeiling(millis: Long): Int {
            if (millis <= 0L) return 0
            // Any partial second rounds up, so 1_001 ms gives 2 and 2_000 ms gives 2.
            val seconds = millis / 1_000L + if (millis % 1_000L == 0L) 0L else 1L
            return seconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
    }
}
