package om.tikram.app.flow

import java.util.WeakHashMap
import om.tikram.app.location.AndroidTripFixes
import om.tikram.app.location.DistanceSender
import om.tikram.app.location.DistanceSharing

/** One distance sharing per model, made on first use. */
private val distanceSharings = WeakHashMap<FlowModel, DistanceSharing>()

/**
 * Shares the technician's distance to the job on the way (at most one job at a time); it stops when
 * the session signs out or the context moves ([SessionStateCollector], [UserContextCollector]).
 */
internal val FlowModel.distanceSharing: DistanceSharing
    get() = synchronized(distanceSharings) {
        distanceSharings.getOrPut(this) {
            DistanceSharing(scope) { DistanceSender(distanceSharingPoster(), AndroidTripFixes(app)) }
        }
    }
