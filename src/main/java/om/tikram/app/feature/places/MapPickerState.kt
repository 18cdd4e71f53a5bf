package om.tikram.app.feature.places

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import kotlin.math.abs

/**
 * What the picker remembers between renders, and across rotation via [saver].
 */
class MapPickerState(saved: MapPin?, phone: PhonePin?, initialZoom: Double? = null) {
    /**
     * Each candidate must pass validPin. A saved pin that fails falls through to the phone's fix,
     * then to Muscat.
     */
    val start: MapStart = when {
        saved != null && validPin(saved.lat, saved.lng) -> MapStart.Saved
        phone != null && validPin(phone.lat, phone.lng) -> MapStart.Phone
        else -> MapStart.Muscat
    }

    // Where the map opens: the saved pin, the phone's fix, or Muscat.
    private val startLat = when (start) { MapStart.Saved -> saved!!.lat; MapStart.Phone -> phone!!.lat; MapStart.Muscat -> MUSCAT_LAT }
    /**
     * start is Saved or Phone only when that argument was non-null, so these !! cannot throw.
     */
    private val startLng = when (start) { MapStart.Saved -> saved!!.lng; MapStart.Phone -> phone!!.lng; MapStart.Muscat -> MUSCAT_LNG }

    var centreLat by mutableDoubleStateOf(startLat); private set
    var centreLng by mutableDoubleStateOf(startLng); private set
    /**
     * Any zoom, whether passed in or restored, is clamped to 3–19, so 22 opens at 19. Without
     * initialZoom the start is 12 for Muscat and 17 otherwise.
     */
    var zoom by mutableDoubleStateOf((initialZoom ?: if (start == MapStart.Muscat) CITY_ZOOM else STREET_ZOOM).coerceIn(3.0, 19.0)); private set

    /** What the map should be doing; a new id asks for a new camera move. */
    var camera by mutableStateOf(CameraMove(0, startLat, startLng, zoom)); private set
    /**
     * Whether a pin is placed. A saved pin or a recent fix counts as placed
     * from the start; the country default does not.
     */
    var placed by mutableStateOf(start != MapStart.Muscat); private set
    /** Set when they confirmed before placing anything; cleared once a pin is placed. */
    var moveFirst by mutableStateOf(false); private set

    /** Whether the viewer has put the pin anywhere themselves. Until they have, a late fix may still move the map. */
    var touched by mutableStateOf(false); private set

    // The phone's fix, kept while the centre is still on it.
    private var fix: PhonePin? = if (start == MapStart.Phone) phone else null
    /** A pin they opened and did not move keeps the accuracy it was saved with. */
    private var savedAccuracy: Int? = if (start == MapStart.Saved) saved?.accuracyM else null

    /**
     * Puts the centre and camera back where they were saved, keeping the
     * camera's id so no new move is counted.
     */
    private fun reopenAt(lat: Double, lng: Double, zoom: Double) {
        if (!validPin(lat, lng)) return
        centreLat = lat; centreLng = lng; this.zoom = zoom
        camera = CameraMove(camera.id, lat, lng, zoom)
    }

    // The camera settled. Only a gesture the viewer made records a pin.
    fun settled(lat: Double, lng: Double, zoom: Double, byUser: Boolean) {
        if (!validPin(lat, lng)) return
        this.zoom = zoom
        // Moves the app made itself update only the zoom. They never place a pin or drop the fix.
        if (!byUser) return
        // This is compared before the centre is overwritten. A settle on the same point, such as a
        // pinch zoom, keeps the fix and the saved accuracy.
        val dragged = !samePoint(lat, lng, centreLat, centreLng)
        centreLat = lat; centreLng = lng
        touched = true; placed = true; moveFirst = false
        if (dragged) { fix = null; savedAccuracy = null } // a drag leaves the fix and the saved accuracy behind
    }

    /** A tap placed a pin: the camera moves to it at the current zoom. */
    fun tapped(lat: Double, lng: Double) {
        if (!validPin(lat, lng)) return
        touched = true; placed = true; moveFirst = false; fix = null; savedAccuracy = null
        moveTo(lat, lng, zoom)
    }

    /** They asked for their location, so it wins over whatever was already open. */
    fun located(pin: PhonePin) {
        if (!validPin(pin.lat, pin.lng)) return
        fix = pin; savedAccuracy = null
        placed = true; moveFirst = false
        // This never zooms out: from 12 it goes to 17, and from 18 it stays at 18.
        moveTo(pin.lat, pin.lng, maxOf(zoom, STREET_ZOOM))
    }

    /** A fix that answered late. Never overrides anything the viewer chose. */
    fun firstFix(pin: PhonePin) { if (!touched && start != MapStart.Saved && fix == null) located(pin) }

    /** Null while nothing has been placed. Carries the fix's accuracy when they confirmed where the GPS was. */
    fun confirm(): MapPin? {
        // With nothing placed, confirming only raises moveFirst and returns null.
        if (!placed) { moveFirst = true; return null }
        // The fix's accuracy counts only while the centre is within SAME of it on both axes.
        val exact = fix?.takeIf { samePoint(it.lat, it.lng, centreLat, centreLng) }
        return MapPin(centreLat, centreLng, exact?.accuracyM ?: savedAccuracy)
    }

    /**
     * The state as a flat list for [saver]: centre, zoom, whether placed, and
     * the accuracy (-1 for none).
     */
    internal fun saved(): List<Any> = listOf(centreLat, centreLng, zoom, placed, (savedAccuracy ?: fix?.takeIf { samePoint(it.lat, it.lng, centreLat, centreLng) }?.accuracyM ?: -1))

    /** Moves the centre and asks the map for a new camera move. */
    private fun moveTo(lat: Double, lng: Double, zoom: Double) { centreLat = lat; centreLng = lng; this.zoom = zoom; camera = CameraMove(camera.id + 1, lat, lng, zoom) }

    companion object { private const val SAME = 1e-7 // ~1 cm
        /**
         * A placed state is restored as a saved pin, so start becomes Saved and firstFix is then
         * ignored. An unplaced state starts at Muscat and reopenAt moves it back to the saved
         * centre and zoom. An accuracy of -1 reads back as null.
         */
        val saver: Saver<MapPickerState, Any> = listSaver(
            save = { it.saved() },
            restore = { v -> val lat = v[0] as Double; val lng = v[1] as Double; val zoom = v[2] as Double; val placed = v[3] as Boolean
                val accuracy = (v[4] as Int).takeIf { it >= 0 }
                MapPickerState(saved = if (placed) MapPin(lat, lng, accuracy) else null, phone = null).apply { reopenAt(lat, lng, zoom) } },
        )
        /**
         * This is a per-axis test, so the match area is a square of ±1e-7 degrees rather than a
         * circle.
         */
        private fun samePoint(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Boolean = abs(aLat - bLat) < SAME && abs(aLng - bLng) < SAME
    }
}
