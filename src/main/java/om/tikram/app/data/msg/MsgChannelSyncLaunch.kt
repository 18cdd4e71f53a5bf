/*
 * Runs sync(0) at launch and swallows any thrown exception instead of passing it on.
 */
package om.tikram.app.data.msg

import kotlinx.coroutines.CoroutineScope

internal suspend fun MsgChannel.syncFromLaunch(scope: CoroutineScope) {
    runCatching { sync(0) }
}
