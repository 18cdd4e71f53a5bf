package om.tikram.app.events

import kotlinx.coroutines.channels.ProducerScope

/** Streams the watched thread's events into [scope]. */
internal suspend fun LongPollServerEvents.produceEvents(scope: ProducerScope<ServerEvent>) {
    // Nothing is closed here; this returns when watchThread returns.
    watchThread(scope)
}
