package om.tikram.app.voice

/**
 * Pure transition function — no threads, no I/O, no clock reads. Every
 * timeout arrives as a [VoiceEvent.Tick] carrying the now it was asked
 * for, which is what makes each timed edge a plain timestamp comparison
 * a test can drive by hand.
 */
object VoiceMachine {

    /**
     * Returns the next state plus the effects to run, in list order. An event a state does not
     * handle yields that same state with no effects.
     */
    fun reduce(
        state: VoiceState,
        event: VoiceEvent,
        config: VoiceConfig = VoiceConfig(),
    ): Step = when (state) {
        // Every resting state accepts a new press. Only Cancelled also answers Undo, and its clip
        // is deleted before any new work starts.
        VoiceState.Idle, VoiceState.MicOff, is VoiceState.Cancelled,
        is VoiceState.TooShort, is VoiceState.Failed,
        -> atRest(state, event, config)

        VoiceState.Asking -> asking(event)

        is VoiceState.Arming -> arming(state, event, config)
        is VoiceState.Recording -> recording(state, event, config)

        is VoiceState.Stopping -> stopping(state, event)

        is VoiceState.Transcribing -> when (event) {
            // The new Review takes its default flags, so an error flag from an earlier failed send
            // does not carry over into it.
            VoiceEvent.Transcribed -> Step(VoiceState.Review(state.clip))
            VoiceEvent.Delete -> Step(
                VoiceState.Idle,
                listOf(VoiceEffect.DeleteClip(state.clip)),
            )
            else -> Step(state)
        }

        is VoiceState.Review -> review(state, event, config)

        is VoiceState.Sending -> when (event) {
            VoiceEvent.Sent -> Step(
                VoiceState.Idle,
                listOf(VoiceEffect.Announce(Announcement.Sent)),
            )
            // Goes idle with no effects: no Sent announcement, unlike a normal send.
            VoiceEvent.CanonicalAnswerExists -> Step(VoiceState.Idle)
            // A failed send returns to review on the same clip, flagged.
            is VoiceEvent.SendFailed -> Step(
                VoiceState.Review(state.clip, sendFailed = true, autoSend = state.immediate),
            )
            // Consent withdrawn: back to the editable review.
            VoiceEvent.SendConsentCancelled ->
                Step(VoiceState.Review(state.clip))
            else -> Step(state)
        }
    }

    private fun atRest(state: VoiceState, event: VoiceEvent, config: VoiceConfig): Step {
        // New work starting over an undone clip retires that clip first.
        val orphaned = (state as? VoiceState.Cancelled)?.clip?.let {
            listOf(VoiceEffect.DeleteClip(it))
        }.orEmpty()
        return when (event) {
            is VoiceEvent.Down ->
                start(event.at, event.granted, event.deniedForGood, config.tapMode, orphaned)
            is VoiceEvent.Click ->
                // A tap gesture always starts tap-mode, even when the
                // tap-mode setting is off.
                start(event.at, event.granted, event.deniedForGood, true, orphaned)

            VoiceEvent.Undo -> when {
                // Nothing to restore here: a cancel under one second leaves clip null.
                state !is VoiceState.Cancelled || state.clip == null ->
                    Step(state)
                // When this is set, Undo sends at once with empty text, because the stopped words
                // were never stored in Cancelled.
                state.sendOnUndo -> sendNow(state.clip, "")
                state.transcribe ->
                    Step(
                        VoiceState.Transcribing(state.clip),
                        listOf(VoiceEffect.Transcribe(state.clip)),
                    )
                else -> Step(VoiceState.Review(state.clip))
            }
            // Dismissing the undo bar deletes the clip it was holding.
            is VoiceEvent.Dismiss -> Step(VoiceState.Idle, orphaned)
            else -> Step(state)
        }
    }

    private fun start(
        at: Long,
        granted: Boolean,
        deniedForGood: Boolean,
        tap: Boolean,
        before: List<VoiceEffect>,
    ): Step = when {
        // Permanent denial goes to MicOff without prompting. Any clip deletion in before still
        // runs.
        !granted && deniedForGood -> Step(VoiceState.MicOff, before)
        !granted -> Step(VoiceState.Asking, before)
        // Tap-mode start is already intentional: no arming grace period
        // (which exists only to distinguish a hold from a tap).
        tap -> Step(
            VoiceState.Recording(mode = RecMode.Tap, startedAt = at),
            before + listOf(
                VoiceEffect.StartRecorder,
                VoiceEffect.Haptic(HapticKind.Light),
                VoiceEffect.Announce(Announcement.Recording),
            ),
        )
        else -> Step(VoiceState.Arming(downAt = at), before + VoiceEffect.StartRecorder)
    }

    private fun asking(event: VoiceEvent): Step = when (event) {
        // Allow only issues the request, and the outcome arrives later as Permission. A plain
        // denial returns to Idle, so the next press asks again; deniedForGood goes to MicOff
        // instead.
        VoiceEvent.Allow -> Step(VoiceState.Asking, listOf(VoiceEffect.RequestPermission))
        is VoiceEvent.Permission ->
            if (event.granted) Step(VoiceState.Idle)
            else if (event.deniedForGood) Step(VoiceState.MicOff)
            else Step(VoiceState.Idle)
        is VoiceEvent.Dismiss -> Step(VoiceState.Idle)
        else -> Step(VoiceState.Asking)
    }

    // 120 ms arming grace period before a hold becomes a recording.
    private fun arming(state: VoiceState.Arming, event: VoiceEvent, config: VoiceConfig): Step = when (event) {
        is VoiceEvent.Tick ->
            if (event.at - state.downAt >= VoiceRules.HOLD_START_MS) begin(state)
            else Step(state)
        // A move past the grace period starts recording and applies the move.
        is VoiceEvent.Move -> {
            // The grace period is counted from downAt. With a press at 1000, a move at 1100 stays
            // arming and a move at 1120 starts recording.
            if (event.at - state.downAt < VoiceRules.HOLD_START_MS) Step(state)
            else {
                val started = begin(state)
                // begin always yields Recording, so the cast holds. Its effects go first, so the
                // start haptic comes before any lock or cancel cue.
                val moved = recording(started.state as VoiceState.Recording, event, config)
                moved.copy(effects = started.effects + moved.effects)
            }
        }
        is VoiceEvent.Up, is VoiceEvent.Interrupted -> tooShort(timeOf(event))
        is VoiceEvent.RecorderFailed -> Step(VoiceState.Failed(event.reason, event.at))
        else -> Step(state)
    }

    /**
     * StartRecorder already ran when arming began. startedAt is downAt, so the grace period counts
     * toward elapsed time.
     */
    private fun begin(state: VoiceState.Arming) = Step(
        VoiceState.Recording(mode = RecMode.Hold, startedAt = state.downAt),
        listOf(
            VoiceEffect.Haptic(HapticKind.Light),
            VoiceEffect.Announce(Announcement.Recording),
        ),
    )

    /**
     * Only Hold reacts to Move and Up. A tap or locked recording keeps running when the finger
     * lifts.
     */
    private fun recording(state: VoiceState.Recording, event: VoiceEvent, config: VoiceConfig): Step = when (event) {
        is VoiceEvent.Move ->
            if (state.mode != RecMode.Hold) Step(state) else move(state, event, config)
        is VoiceEvent.Up ->
            if (state.mode != RecMode.Hold) Step(state)
            else if (state.armed) cancel(state, event.at)
            else finish(state, event.at)
        // A second press ends a tap or locked recording; a hold ignores it.
        is VoiceEvent.Down ->
            if (state.mode == RecMode.Hold) Step(state) else finish(state, event.at)
        is VoiceEvent.Click -> finish(state, event.at)
        is VoiceEvent.Stop -> finish(state, event.at)
        is VoiceEvent.Bin -> cancel(state, event.at)
        is VoiceEvent.Pause ->
            if (state.mode == RecMode.Hold || state.paused) Step(state)
            else Step(state.copy(pausedAt = event.at), listOf(VoiceEffect.PauseRecorder))
        is VoiceEvent.Resume -> {
            val since = state.pausedAt
            // Resume with no pending pause changes nothing. A backward clock adds zero. For
            // example, paused at 5000 and resumed at 7500 adds 2500 to pausedMs.
            if (since == null) Step(state)
            else Step(
                state.copy(
                    pausedAt = null,
                    pausedMs = state.pausedMs + (event.at - since).coerceAtLeast(0),
                ),
                listOf(VoiceEffect.ResumeRecorder),
            )
        }
        // Two-minute cap on a single recording.
        is VoiceEvent.Tick ->
            if (state.elapsed(event.at) >= VoiceRules.MAX_MS) {
                // limit makes stopping mark the finished clip truncated.
                Step(
                    VoiceState.Stopping(cancel = false, limit = true),
                    listOf(VoiceEffect.StopRecorder, VoiceEffect.Haptic(HapticKind.Light)),
                )
            } else {
                Step(state)
            }
        // An interruption finalises what was captured.
        is VoiceEvent.Interrupted -> finish(state, event.at)
        is VoiceEvent.RecorderFailed -> Step(
            VoiceState.Failed(event.reason, event.at),
            listOf(VoiceEffect.DiscardRecorder),
        )
        else -> Step(state)
    }

    private fun move(state: VoiceState.Recording, event: VoiceEvent.Move, config: VoiceConfig): Step {
        // Movement away from the start side, or downward, counts as zero.
        val slide = event.towardStartDp.coerceAtLeast(0f)
        val lift = event.upDp.coerceAtLeast(0f)
        return when {
            // Cancel wins when both are met — it is the destructive one.
            slide >= config.cancelDp -> cancel(state, event.at)
            // Lifting 72 dp while staying within 48 dp sideways locks the recording.
            lift >= VoiceRules.LOCK_DP && slide < VoiceRules.CANCEL_ARM_DP -> Step(
                VoiceState.Recording(
                    RecMode.Locked,
                    state.startedAt,
                    pausedAt = state.pausedAt,
                    pausedMs = state.pausedMs,
                ),
                listOf(VoiceEffect.Haptic(HapticKind.Medium), VoiceEffect.Announce(Announcement.Locked)),
            )
            else -> {
                val next = state.copy(slideDp = slide, liftDp = lift)
                // The medium haptic fires once, on the move that first makes the state armed, not
                // on every later move.
                Step(next, if (next.armed && !state.armed) listOf(VoiceEffect.Haptic(HapticKind.Medium)) else emptyList())
            }
        }
    }

    // Recordings under one second are too short to keep.
    private fun finish(state: VoiceState.Recording, at: Long): Step {
        // This gate uses elapsed time. A recording that is too short is discarded and never
        // produces a clip.
        if (state.elapsed(at) < VoiceRules.MIN_MS) return tooShort(at)
        return Step(
            VoiceState.Stopping(cancel = false, limit = false),
            listOf(VoiceEffect.StopRecorder, VoiceEffect.Haptic(HapticKind.Light)),
        )
    }

    private fun cancel(state: VoiceState.Recording, at: Long): Step {
        // Under the minimum there is no clip worth finalising.
        if (state.elapsed(at) < VoiceRules.MIN_MS) {
            // A null clip makes a later Undo a no-op.
            return Step(
                VoiceState.Cancelled(clip = null, at = at),
                listOf(VoiceEffect.DiscardRecorder, VoiceEffect.Announce(Announcement.Cancelled)),
            )
        }
        return Step(
            VoiceState.Stopping(cancel = true, limit = false),
            listOf(VoiceEffect.StopRecorder, VoiceEffect.Announce(Announcement.Cancelled)),
        )
    }

    private fun tooShort(at: Long) = Step(
        VoiceState.TooShort(at),
        listOf(VoiceEffect.DiscardRecorder, VoiceEffect.Haptic(HapticKind.Error)),
    )

    private fun stopping(state: VoiceState.Stopping, event: VoiceEvent): Step = when (event) {
        is VoiceEvent.Stopped -> {
            val clip = event.clip
            when {
                // No clip came back from the recorder, so this is reported as a save failure.
                clip == null -> Step(VoiceState.Failed(FailReason.SaveFailed, event.at))
                // Cancel is checked before duration, so a cancelled clip is parked for undo even
                // when its own length is under a second.
                state.cancel -> Step(VoiceState.Cancelled(clip, at = event.at, transcribe = event.transcribe, sendOnUndo = false))
                // This is a second gate, on the clip's own duration, after the elapsed check in
                // finish. The file is deleted here.
                clip.durationMs < VoiceRules.MIN_MS -> Step(
                    VoiceState.TooShort(event.at),
                    listOf(VoiceEffect.DeleteClip(clip), VoiceEffect.Haptic(HapticKind.Error)),
                )
                // A clip stopped by the length cap is marked truncated.
                else -> sendNow(
                    if (state.limit) clip.copy(limitReached = true) else clip,
                    event.words.trim(),
                )
            }
        }
        is VoiceEvent.RecorderFailed -> Step(VoiceState.Failed(event.reason, event.at))
        else -> Step(state)
    }

    /**
     * Starting a fresh recording from review retires the finished clip.
     * A denied re-ask retires the clip just the same.
     */
    private fun recordFresh(clip: VoiceClip, event: VoiceEvent.RecordAgain, config: VoiceConfig): Step {
        // The old clip is deleted whether or not permission holds.
        val retire = listOf(VoiceEffect.DeleteClip(clip))
        if (!event.granted) {
            // granted=false sends start to Asking or MicOff, so the tap flag passed here has no
            // effect.
            return start(event.at, granted = false, event.deniedForGood, config.tapMode, retire)
        }
        // Re-recording follows the current tap-mode setting; otherwise it starts locked.
        val mode = if (config.tapMode) RecMode.Tap else RecMode.Locked
        // There is no arming stage, so re-recording starts capturing at once.
        return Step(
            VoiceState.Recording(mode, event.at),
            retire + listOf(
                VoiceEffect.StartRecorder,
                VoiceEffect.Haptic(HapticKind.Light),
                VoiceEffect.Announce(Announcement.Recording),
            ),
        )
    }

    /** Hands a clip + final words to send; editing stops at this point. */
    private fun sendNow(clip: VoiceClip, text: String): Step =
        Step(
            VoiceState.Sending(clip, text, immediate = true),
            listOf(VoiceEffect.Send(clip, text)),
        )

    /**
     * A user send leaves immediate at Sending's default, unlike sendNow, which sets it true.
     * SendFailed carries that flag back into Review.
     */
    private fun review(state: VoiceState.Review, event: VoiceEvent, config: VoiceConfig): Step = when (event) {
        is VoiceEvent.Send -> Step(
            VoiceState.Sending(state.clip, event.text),
            listOf(VoiceEffect.Send(state.clip, event.text)),
        )
        VoiceEvent.Delete -> Step(VoiceState.Idle, listOf(VoiceEffect.DeleteClip(state.clip)))
        is VoiceEvent.RecordAgain -> recordFresh(state.clip, event, config)
        // Retranscribe keeps the same clip. A Delete during transcription still removes it.
        VoiceEvent.Retranscribe -> Step(
            VoiceState.Transcribing(state.clip),
            listOf(VoiceEffect.Transcribe(state.clip)),
        )
        // Back parks the finished clip in the undo bar.
        is VoiceEvent.Back ->
            Step(VoiceState.Cancelled(state.clip, at = event.at), listOf(VoiceEffect.Announce(Announcement.Cancelled)))
        else -> Step(state)
    }

    /**
     * Only called for Up and Interrupted, so the 0L branch is never reached from arming.
     */
    private fun timeOf(event: VoiceEvent) = when (event) {
        is VoiceEvent.Up -> event.at
        is VoiceEvent.Interrupted -> event.at
        else -> 0L
    }
}
