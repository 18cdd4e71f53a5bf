package om.tikram.app.flow

/** Records the session's verified user, or null once signed out ([SessionStateCollector]). */
internal fun FlowModel.noteSessionUser(userId: String?) {
    sessionUserId = userId
}
