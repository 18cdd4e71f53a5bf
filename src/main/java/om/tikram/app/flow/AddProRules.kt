package om.tikram.app.flow

import om.tikram.app.data.api.TikramApiException

/** True when the backend answered the Add Pro call with a 404. */
internal fun addProRouteMissing(error: Throwable): Boolean =
    error is TikramApiException && error.status == 404
