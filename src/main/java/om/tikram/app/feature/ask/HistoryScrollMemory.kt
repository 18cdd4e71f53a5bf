package om.tikram.app.feature.ask

/**
 * Remembers where the History thread was scrolled, per key, so it can be
 * restored when the thread is opened again.
 *
 * Held in memory only — it lasts as long as the app process.
 */
internal class HistoryScrollMemory {

    data class Spot(val offset: Int, val atEnd: Boolean)

    /**
     * A put for an existing key replaces its Spot.
     */
    private val spots = HashMap<String, Spot>()

    /**
     * Null until a put for this key, and again after clear.
     */
    fun get(key: String): Spot? = spots[key]
    fun put(key: String, spot: Spot) { spots[key] = spot }
    fun clear() = spots.clear()
}
