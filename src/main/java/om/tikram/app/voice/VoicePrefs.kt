package om.tikram.app.voice

import om.tikram.app.data.session.LocalStore

/**
 * The voice settings, read and written in one place.
 *
 * Two kinds. The *kept* ones are choices a person made. The *learned* ones record
 * what has been found out about this phone's voice input; they are forgotten when
 * the app's version changes, while the choices survive.
 */
class VoicePrefs(private val store: LocalStore) {

    /** Whether a sent note is also kept on this phone. On by default. */
    var keepOnPhone: Boolean
        get() = store.get(KEEP_LOCAL) != "0"
        set(value) { store.put(KEEP_LOCAL, if (value) "1" else "0") }

    /** Whether the phone's built-in recognizer is used. On by default. */
    var useBuiltIn: Boolean
        get() = store.get(USE_BUILTIN) != "0"
        set(value) { store.put(USE_BUILTIN, if (value) "1" else "0") }

    /**
     * Whether the mic button is a tap to start and a tap to finish rather than a
     * hold. Hold is the default.
     */
    var recordByTap: Boolean
        get() = store.get(RECORD_BY) == "tap"
        set(value) { store.put(RECORD_BY, if (value) "tap" else "hold") }

    // --------------------------------------------------------------- //
    // What this phone's voice input has been found to do; null while unknown.
    // --------------------------------------------------------------- //

    var clipInputWorks: Boolean?
        get() = tri(CLIP_INPUT)
        set(value) = putTri(CLIP_INPUT, value)

    var liveWorks: Boolean?
        get() = tri(LIVE)
        set(value) = putTri(LIVE, value)

    /** Strikes counted against live recognition; 0 when none are stored. */
    var liveStrikes: Int
        get() = store.get(LIVE_STRIKES)?.toIntOrNull() ?: 0
        set(value) = store.put(LIVE_STRIKES, value.toString())

    /** Failures counted against the recognition service; 0 when none are stored. */
    var serviceFailures: Int
        get() = store.get(SERVICE_FAILURES)?.toIntOrNull() ?: 0
        set(value) = store.put(SERVICE_FAILURES, value.toString())

    /** Strikes counted against clip input being ignored; 0 when none are stored. */
    var clipIgnoredStrikes: Int
        get() = store.get(CLIP_IGNORED_STRIKES)?.toIntOrNull() ?: 0
        set(value) = store.put(CLIP_IGNORED_STRIKES, value.toString())

    /** Whether the app has ever asked for the microphone. Cleared rather than stored as "0". */
    var askedForMic: Boolean
        get() = store.get(ASKED_MIC) == "1"
        set(value) { store.put(ASKED_MIC, if (value) "1" else null) }

    /**
     * Forget the learned entries when [versionCode] differs from the one they were
     * recorded under, and record [versionCode].
     *
     * The number is written even when none was recorded before, so the next launch
     * does not count as a change.
     *
     * Returns whether a previous version was recorded and differed.
     */
    fun forgetIfAppChanged(versionCode: Int): Boolean {
        // A stored value that is not a number reads as null, the same as none recorded.
        val seen = store.get(LEARNED_FOR_VERSION)?.toIntOrNull()
        // The same version leaves everything, including the stored version, untouched.
        if (seen == versionCode) return false

        // Also runs when no version is recorded, so learned entries stored without one are
        // dropped.
        forgetLearning()
        store.put(LEARNED_FOR_VERSION, versionCode.toString())
        // False on the first record, so a first launch does not count as an app change.
        return seen != null
    }

    /** Forget every learned entry, unconditionally. */
    fun forgetLearning() {
        // Only the learned keys; the kept choices and ASKED_MIC survive.
        store.remove(
            CLIP_INPUT, LIVE, LIVE_STRIKES,
            SERVICE_FAILURES, CLIP_IGNORED_STRIKES,
        )
    }

    // null is "unknown": anything other than "1" or "0".
    private fun tri(key: String): Boolean? =
        when (store.get(key)) {
            "1"  -> true
            "0"  -> false
            else -> null
        }

    private fun putTri(key: String, value: Boolean?) {
        // Unknown is written as null; tri reads anything but "1" or "0" back as null.
        store.put(key, value?.let { if (it) "1" else "0" })
    }

    companion object {
        /**
         * Kept choices, stored as "1"/"0", or "tap"/"hold" for RECORD_BY.
         */
        const val KEEP_LOCAL = "voice.keep_local"
        const val USE_BUILTIN = "voice.use_builtin"
        const val RECORD_BY = "voice.record_by"

        /**
         * Every learned key must also be listed in forgetLearning, or it will survive a version
         * change.
         */
        const val CLIP_INPUT = "voice.learned.clip_input"
        const val LIVE = "voice.learned.live"
        const val LIVE_STRIKES = "voice.learned.live_strikes"
        const val SERVICE_FAILURES = "voice.learned.service_failures"
        const val CLIP_IGNORED_STRIKES = "voice.learned.clip_ignored_strikes"

        /** The version code the learned entries above were recorded under. */
        const val LEARNED_FOR_VERSION = "voice.learned.for_version"

        /**
         * Outside the learned set, so a version change does not make the app treat the microphone
         * as never asked for.
         */
        const val ASKED_MIC = "voice.asked_mic"
    }
}
