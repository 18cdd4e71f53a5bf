/*
 * Immutable snapshot of the device, its screen and its resource state; as a data class, it
 * compares by value.
 */
package om.tikram.app.feature.feedback

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val android: String,
    val api: Int,
    val gms: Boolean,
    val ramClass: String,
    val ramMb: Long?,
    val widthDp: Int,
    val heightDp: Int,
    val densityDpi: Int,
    val lowStorage: Boolean,
    val batterySaver: Boolean,
)
