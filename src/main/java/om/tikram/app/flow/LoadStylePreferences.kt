package om.tikram.app.flow

import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.net.AuthIdentityChangedException

/** Reads style preferences only while the setup authority remains current */
internal suspend fun loadStylePreferences(
  model: FlowModel,
  authority: SetupStyleAuthority,
  requestOwner: Long,
): StylePreferences {
  // Checked once before the fetch; an authority change during the fetch is not detected here.
  if (!model.setupStyleRequestIsCurrent(authority, requestOwner)) throw AuthIdentityChangedException()
  return model.backend.home.preferences()
}
