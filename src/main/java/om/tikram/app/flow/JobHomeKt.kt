@file:JvmName("JobHomeKt")

package om.tikram.app.flow

import om.tikram.app.data.model.Home
import om.tikram.app.feature.places.preferredHome

/**
 * Resolves a job's home among [homes]: by id when the job names one, otherwise
 * the preferred home. A job pinned at once skips resolution.
 */
internal fun jobHome(homeId: String?, homes: List<Home>, atOncePin: Boolean = false): JobHome {
    // Pinning wins over any homeId or home list.
    if (atOncePin) return JobHome.Pinned
    // A blank id counts as absent, so the preferred home is used.
    val id = homeId?.takeIf { it.isNotBlank() }
    // A named id missing from homes gives Unknown, never the preferred home.
    val home = if (id != null) homes.find { it.id == id } else preferredHome(homes)
    return if (home != null) JobHome.Known(home) else JobHome.Unknown
}
