package om.tikram.app.feature.feedback

/** Inputs gathered for a feedback report's metadata. */
data class MetaInput(
    val clientReportId: String,
    val trigger: String,
    val includeActivity: Boolean,
    val screenshot: String,
    val nowMs: Long,
    val muscat: String,
    val utc: String,
    val uptimeS: Long,
    val screen: String?,
    val screenIds: Map<String, String>,
    val role: String?,
    val context: String?,
    val surface: String?,
    val signedIn: Boolean,
    val trail: List<TrailEntry>,
    val network: List<NetCall>,
    val lastError: ErrorRecord?,
    val remoteFailed: List<ErrorRecord>,
    val build: BuildInfo,
    val device: DeviceInfo,
    val settings: SettingsInfo,
    val connectivity: ConnectivityInfo,
)
