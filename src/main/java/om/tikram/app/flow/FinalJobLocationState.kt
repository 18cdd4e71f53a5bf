/*
 * Holds the immutable state for picking a home and room as a job location. It carries the home and
 * room lists with their selections, the loading and saving flags, error and notice codes, and the
 * gate, commit and request-id fields.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.JobLocationGate

internal data class FinalJobLocationState(
    val active: Boolean = false,
    val revealToken: Long = 0L,
    val specId: String? = null,
    val householdId: String? = null,
    val homes: List<Home> = emptyList(),
    val selectedHomeId: String? = null,
    val rooms: List<HomeRoom> = emptyList(),
    val selectedRoomId: String? = null,
    val loadingHomes: Boolean = false,
    val loadingRooms: Boolean = false,
    val saving: Boolean = false,
    val errorCode: String? = null,
    val selectionNoticeCode: String? = null,
    val observedSpecVersion: Int? = null,
    val gate: JobLocationGate? = null,
    val committed: Boolean = false,
    val clientRequestId: String? = null,
) {
    /**
     * True only when nothing is loading or saving and either errorCode is "no_homes" with an empty
     * homes list, or there is no error and homes exist. For example, "no_homes" with one home
     * gives false.
     */
    val canAddHome: Boolean
        get() = !loadingHomes && !loadingRooms && !saving && (
            (errorCode == "no_homes" && homes.isEmpty()) ||
                (errorCode == null && homes.isNotEmpty())
        )
}
