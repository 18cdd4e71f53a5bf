package om.tikram.app.feature.feedback

/** Network context: the connection type and whether a VPN is active. */
data class ConnectivityInfo(
    val type: String,
    val vpn: Boolean,
)
