package om.tikram.app.flow

/** Runs [call] only while the request is still current; returns whether it ran */
suspend fun requestCurrentCall(current: () -> Boolean, call: suspend () -> Unit): Boolean {
  // Checked once before the call, so a request that stops being current during call still returns
  // true.
  if (!current()) return false
  call()
  return true
}
