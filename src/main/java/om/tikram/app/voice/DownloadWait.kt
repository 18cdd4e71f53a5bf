package om.tikram.app.voice

/**
 * Decides what to do about transcription while a language pack is still downloading.
 *
 * The clip is transcribed if the pack arrives, and waiting gives up after [GIVE_UP_MS].
 */
object DownloadWait {
    /** How long to wait for the pack before giving up. */
    const val GIVE_UP_MS = 45_000L

    /** How often to re-check whether the pack has arrived. */
    const val POLL_MS = 2_000L

    /**
     * Re-issue the on-demand download at most this many times, and only every [RETRY_EVERY_POLLS]
     * polls.
     */
    const val MAX_RETRIES = 3
    /**
     * With POLL_MS at 2 s, a retry falls on polls 5, 10 and 15, which is about every 10 s. Poll 20
     * (40 s) is skipped because MAX_RETRIES is spent. GIVE_UP_MS ends waiting at 45 s.
     */
    const val RETRY_EVERY_POLLS = 5

    /** What the waiting sheet should do this tick. */
    enum class Step {
        /** Keep waiting; check again after a poll interval. */
        KeepWaiting,

        /** The pack arrived — transcribe the clip now. */
        Transcribe,

        /** Stop waiting. */
        GiveUp,
    }

    /**
     * After a language/pack fetch returns, decide whether to keep waiting.
     *
     * @return the first wait step to take, or `null` when the generation changed, the sheet is no
     * longer in review, or the download is no longer running.
     */
    fun afterSupport(
        generationNow: Int,
        captured: Int,
        stillReview: Boolean,
        stillDownloading: Boolean,
        elapsedMs: Long,
        installed: Boolean,
    ): Step? {
        // A stale fetch returns null so it cannot drive a sheet that has moved on. This covers a
        // new generation, leaving review, or the download having stopped.
        if (generationNow != captured || !stillReview || !stillDownloading) return null
        return step(elapsedMs, installed)
    }

    /**
     * Whether to re-issue the on-demand download on this poll: only while fewer than [MAX_RETRIES]
     * retries are done, and only on every [RETRY_EVERY_POLLS]-th poll.
     */
    fun retryNow(pollsDone: Int, retriesDone: Int): Boolean =
        retriesDone < MAX_RETRIES && pollsDone > 0 && pollsDone % RETRY_EVERY_POLLS == 0

    /**
     * Whether [language] is ready according to [support]. A null [support] counts as not installed.
     */
    fun installed(support: LanguageSupport?, language: VoiceLanguage): Boolean {
        if (support == null) return false
        // Only a Ready choice counts. Any other LanguageChoice is not installed.
        return VoiceLocales.choose(language, support) is LanguageChoice.Ready
    }

    /** What to do once a waited-on download finishes: transcribe if installed, else stop asking. */
    fun afterFinish(installed: Boolean): AfterFinish =
        if (installed) AfterFinish.Transcribe else AfterFinish.StopAsking

    /** What to do once a waited-on clip's download settles — see [afterFinish]. */
    enum class AfterFinish {
        /** The pack arrived: transcribe the clip now. */
        Transcribe,

        /** Stop polling, keep the clip. */
        StopAsking,
    }

    /** Whether a download prompt may be shown for [languageCode]; not for a suppressed language. */
    fun promptAllowed(languageCode: String, suppressed: Set<String>): Boolean =
        languageCode !in suppressed

    /** Sending is available whether or not a download is outstanding. */
    fun sendAvailable(downloadOutstanding: Boolean): Boolean = when (downloadOutstanding) {
        true -> true
        false -> true
    }

    /**
     * Whether a re-check for [languageCode] may be made, at most once per language: returns the
     * decision and the updated set of already-claimed languages.
     */
    fun claimRecheck(already: Set<String>, languageCode: String): Pair<Boolean, Set<String>> =
        if (languageCode in already) false to already else true to (already + languageCode)

    /**
     * The package name of a recognizer, taken from a flattened component name. Returns
     * [UNKNOWN_PACKAGE] when the input is blank, already unknown, or the package part is empty or
     * contains whitespace.
     */
    fun recognizerPackageName(componentFlat: String?): String {
        val trimmed = componentFlat?.trim().orEmpty()
        if (trimmed.isEmpty() || trimmed == UNKNOWN_PACKAGE) return UNKNOWN_PACKAGE
        // For "a.b/.C" the package is "a.b". Input with no '/' is taken whole.
        val head = trimmed.substringBefore('/').trim()
        if (head.isEmpty() || head.any(Char::isWhitespace)) return UNKNOWN_PACKAGE
        return head
    }

    /** The field set for the `pack_support` step. */
    fun packSupportLog(
        recognizerPackage: String,
        support: LanguageSupport?,
        language: VoiceLanguage,
    ): PackSupportLog = PackSupportLog(linkedMapOf<String, String>().apply {
        // The value passes through recognizerPackageName again, so a blank or malformed package
        // logs as "unknown".
        put("recognizer_package", recognizerPackageName(recognizerPackage))
        put(
            "support",
            when {
                support == null -> "unknown"
                installed(support, language) -> "installed"
                else -> "not_installed"
            },
        )
        // With null support, "installed" and "pending" log as empty strings.
        put("installed", support?.installed.orEmpty().joinToString(","))
        put("pending", support?.pending.orEmpty().joinToString(","))
    })

    /** The value used when a recognizer package cannot be named. */
    const val UNKNOWN_PACKAGE = "unknown"

    fun step(elapsedMs: Long, installed: Boolean): Step = when {
        // Installed is checked before the timeout, so a pack seen at or after 45 s still
        // transcribes.
        installed -> Step.Transcribe
        // >= means exactly 45 000 ms already gives up.
        elapsedMs >= GIVE_UP_MS -> Step.GiveUp
        else -> Step.KeepWaiting
    }
}
