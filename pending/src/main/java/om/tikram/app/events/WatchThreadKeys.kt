package om.tikram.app.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Maps the watch targets to the thread key the long-poll path keys on:
 * whether a signed-in customer context is watching, and that context's key. */
fun Flow<WatchTargets>.toThreadKeys(): Flow<LongPollServerEvents.ThreadKey> =
    map {
        // The context key passes through even when the flag is false, for example for a pro
        // context.
        LongPollServerEvents.ThreadKey(
            it.signedIn && it.contextKind == "customer",
            it.contextKey,
        )
    }
