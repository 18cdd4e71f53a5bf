@file:JvmName("DistanceSenderKt")

package om.tikram.app.location

import om.tikram.app.data.model.LocationPing

/** Wire payload from an internal fix. */
internal fun TripFix.toPing() = LocationPing(
    at = DistanceSender.utc(atMs),
    lat = lat,
    lng = lng,
    accuracyM = accuracyM,
    speedMps = speedMps,
    mockLocation = mock,
)
