package om.tikram.app.voice

object VoiceAccess {

    /** Households hear every note; Pro and Ops only technician and merchant notes. */
    fun canPlay(viewer: Viewer, senderKind: String?): Boolean = when (viewer) {
        Viewer.Household -> true
        // Exact, case-sensitive match; null or any other kind is refused.
        Viewer.Pro, Viewer.Ops -> senderKind == "technician" || senderKind == "merchant"
    }
}
