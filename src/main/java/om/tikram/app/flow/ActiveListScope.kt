package om.tikram.app.flow

import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.SessionState

// The same function stands in JobsRoutes.kt (Part 10, pending here); the leads board reads its
// invitations under it. Drop this file once JobsRoutes.kt is built.
fun activeListScope(session: SessionState, active: UserContext?): JobsListScope =
    JobsListScope(session.userId, session.authGeneration, active?.key)
