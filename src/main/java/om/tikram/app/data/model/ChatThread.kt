/*
 * Decodes a chat thread from a CMF object into an immutable value, with the known open-state
 * strings kept beside the decoder. Only the id goes through reqString, while each other field uses
 * a nullable reader, so a missing key leaves that field null.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A chat thread as decoded from its CMF object. */
data class ChatThread(
    val id: String,
    val kind: String?,
    val lastSeq: Long?,
    val unread: Int?,
    val handoffState: String?,
    val pinnedSafetyEvent: SafetyEvent?,
    val openSessionId: String?,
    val jobRef: String? = null,
    val homeId: String? = null,
    val openState: String? = null,
    val lastMessageAt: String? = null,
    val problemPath: String? = null,
    val describeOpen: Boolean? = null,
    val reclassificationContinuation: ReclassificationContinuation? = null,
    val jobSpecId: String? = null,
) {
    companion object {
        // Known values of [openState].
        const val OPEN_DESCRIBING = "describing"
        const val OPEN_QUESTIONS = "questions"
        const val OPEN_READY_TO_SEND = "ready_to_send"
        const val OPEN_SAFETY_HOLD = "safety_hold"

        /**
         * The job_ref string passes through JobRef.read before it is stored. The reclassification
         * continuation is decoded from the whole object rather than from one key, so its helper
         * picks out its own fields.
         */
        fun fromCmf(o: CmfObject): ChatThread = ChatThread(
            id = o.reqString("id"),
            kind = o.string("kind"),
            lastSeq = o.long("last_seq"),
            unread = o.int("unread"),
            handoffState = o.string("handoff_state"),
            pinnedSafetyEvent = o.objOf("pinned_safety_event") { SafetyEvent.fromCmf(it) },
            openSessionId = o.string("open_session_id"),
            jobRef = JobRef.read(o.string("job_ref")),
            homeId = o.string("home_id"),
            openState = o.string("open_state"),
            lastMessageAt = o.string("last_message_at"),
            problemPath = o.string("problem_path"),
            describeOpen = o.bool("describe_open"),
            reclassificationContinuation = decodeReclassificationContinuation(o),
            jobSpecId = o.string("job_spec_id"),
        )
    }
}
