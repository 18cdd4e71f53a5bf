package om.tikram.app.voice

/**
 * The in-memory map clip id → the ask_id of the question it is answering.
 *
 * It is the fallback to the sidecar ([ClipMeta.questionAskId]), which is consulted first.
 */
class ClipQuestionBindings {
    /**
     * Values may be null. A null capture reads back the same as no capture, and the sidecar id
     * still wins.
     */
    private val captured = HashMap<String, String?>()

    /** Remember that the clip with this id answers this question. */
    fun capture(clipId: String, questionAskId: String?) {
        // A later capture for the same clip replaces the earlier one.
        captured[clipId] = questionAskId
    }

    /**
     * The question a clip answers.
     *  - the sidecar holds one → use it.
     *  - otherwise → the captured id for this clip, if any.
     */
    fun questionFor(clipId: String, sidecar: ClipMeta?): String? =
        sidecar?.questionAskId ?: captured[clipId]

    /** Forget a clip's captured binding. */
    fun forget(clipId: String) {
        captured.remove(clipId)
    }

    /** Drop everything. */
    fun clear() {
        captured.clear()
    }
}
