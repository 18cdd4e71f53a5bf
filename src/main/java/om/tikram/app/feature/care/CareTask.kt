/*
 * Defines the fixed care tasks, each with an id used as the key of its stored row, a problem path
 * and two flags; the companion finds a task by id or by path and returns null when none fits.
 */
package om.tikram.app.feature.care

enum class CareTask(val id: String, val problemPath: String, val asksHome: Boolean, val gas: Boolean) {
    AC("ac-service", "ac.unit.service", asksHome = false, gas = false),
    SMOKE("smoke-alarm", "security.smoke-detector", asksHome = true, gas = false),
    EXTINGUISHER("extinguisher", "security.fire.extinguisher-service", asksHome = true, gas = false),
    GAS_HOSE("gas-hose", "security.gas-line", asksHome = true, gas = true),
    TANK("water-tank", "water.tank.cleaning", asksHome = false, gas = false),
    POOL("pool", "pool.service.maintenance", asksHome = false, gas = false),
    /**
     * Entry order is the order CareDelivery.pass walks the tasks and the order tasksToShow and
     * questions list them.
     */
    HEATER("water-heater", "water.heater.service", asksHome = false, gas = false);

    companion object {
        fun byId(id: String) = entries.firstOrNull { it.id == id }

        // Accepts the bare problem path or any longer path ending in "/" + it.
        fun matching(path: String): CareTask? =
            entries.firstOrNull { path == it.problemPath || path.endsWith("/${it.problemPath}") }
    }
}
