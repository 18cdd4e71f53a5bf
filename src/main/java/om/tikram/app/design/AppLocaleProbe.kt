package om.tikram.app.design

/** The app-locale probe's on/off switch and its latest report. */
object AppLocaleProbe {
    /**
     * Starts off, and nothing in this object turns it on.
     */
    var enabled: Boolean = false

    var report: String = ""
}
