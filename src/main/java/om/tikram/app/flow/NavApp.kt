package om.tikram.app.flow

/**
 * The external navigation apps the app may hand a place to, identified by package.
 */
enum class NavApp(val pkg: String, val brand: String) {
    /**
     * Declaration order is the button order in NavApps.buttons, so Waze comes first.
     */
    Waze("com.waze", "Waze"),
    Petal("com.huawei.maps.app", "Petal Maps"),
    Organic("app.organicmaps", "Organic Maps"),
    OsmAnd("net.osmand", "OsmAnd"),
    OsmAndPlus("net.osmand.plus", "OsmAnd+"),
    GoogleMaps("com.google.android.apps.maps", "Google Maps");

    /**
     * Only exact package matches count, so OsmAnd and OsmAnd+ stay separate entries.
     */
    companion object {
        /** The entry for a package this build knows how to hand to, else null. */
        fun of(pkg: String): NavApp? = entries.firstOrNull { it.pkg == pkg }
    }
}
