package om.tikram.app.notify

/**
 * State of a notification banner: its copy, its deep link and its id.
 */
data class BannerState(
    val copy: Copy,
    val link: DeepLink,
    val id: Long,
)
