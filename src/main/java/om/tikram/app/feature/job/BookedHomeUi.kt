package om.tikram.app.feature.job

/** Whether the booker already told us where to find them — the branch the booked
 *  screen turns on. */
sealed interface BookedHomeUi {
    /** The booker pinned their home location. */
    data object Pinned : BookedHomeUi
    /** The booker's home is known by name, with an optional address and whether a pin
     *  has been set. */
    data class Known(val name: String, val address: String?, val pinSet: Boolean) : BookedHomeUi
    /** We don't know where the booker's home is. */
    data object Unknown : BookedHomeUi
}
