package om.tikram.app.feature.roles

/** A third-party software notice: its file name, title and body text. */
data class ThirdPartyNotice(
    val fileName: String,
    val title: String,
    val body: String,
)
