package om.tikram.app.feature.feedback

/**
 * Settings facts worth attaching to a report.
 */
data class SettingsInfo(
    val appLanguage: String?,
    val systemLanguage: String,
    val rtl: Boolean,
    val fontScale: Float,
    val displaySize: String,
    val dark: Boolean,
    val talkBack: Boolean,
    val animations: Boolean,
)
