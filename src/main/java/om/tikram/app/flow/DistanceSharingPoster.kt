/*
 * Returns a suspend function that posts location pings to the backend and yields its
 * acknowledgement.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LocationAck
import om.tikram.app.data.model.LocationPingsIn

internal fun FlowModel.distanceSharingPoster(): suspend (LocationPingsIn) -> LocationAck = { request ->
    backend.pro.postLocation(request)
}
