package om.tikram.app.flow

/**
 * The camera + gallery launchers handed to a profile/gallery screen.
 */
class MediaCapture(
    val takePhoto: () -> Unit,
    val recordVideo: () -> Unit,
    val pick: (Int) -> Unit,
    val takePhotoForGeneration: (Long) -> Unit,
    val pickForGeneration: (Int, Long) -> Unit,
)
