package om.tikram.app.flow

import om.tikram.app.data.model.StylePreferences

/** Loads setup style inside the authority's authentication generation */
internal suspend fun loadStylePreferencesForAuthority(
  model: FlowModel,
  authority: SetupStyleAuthority,
  requestOwner: Long,
): StylePreferences = model.backend.ask.withAuthGeneration(authority.authGeneration) {
  // The check and the fetch both run inside the generation captured in authority.
  loadStylePreferences(model, authority, requestOwner)
}
