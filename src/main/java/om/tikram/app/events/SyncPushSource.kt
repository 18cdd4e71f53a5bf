package om.tikram.app.events

import kotlinx.coroutines.flow.Flow

/**
 * Source of decoded server pushes, with a [sync] call that takes a wait
 * time in seconds.
 */
interface SyncPushSource {
  val pushes: Flow<ServerPush>
  /**
   * Returns Unit, so the call itself carries no data back.
   */
  suspend fun sync(waitS: Int)
}
