@file:JvmName("PublicPinKt")

package om.tikram.app.data.model

import om.tikram.app.data.api.TikramApiException

/** The typed `422` payload, when the error is the too-far guard. */
fun TikramApiException.publicPinTooFar(): PublicPin.TooFar? {
    // A 422 with any other code yields null.
    if (status != 422 || code != PublicPin.CODE_TOO_FAR) return null
    // A malformed details block degrades to "no typed payload" rather than a crash.
    val maxM = runCatching { details?.int_("max_m") }.getOrNull() ?: return null
    // Both fields are required, and either one missing gives null rather than a partial payload.
    val distance = runCatching { details?.long_("distance_m") }.getOrNull() ?: return null
    return PublicPin.TooFar(maxM, distance)
}

/** True for a 409 place_changed error. */
fun TikramApiException.placeChanged(): Boolean =
    status == 409 && code == PublicPin.CODE_PLACE_CHANGED
