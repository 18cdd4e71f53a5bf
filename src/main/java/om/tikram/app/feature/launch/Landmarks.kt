/*
 * Picks which of seven landmarks the splash shows, from the weekday of a timestamp in the
 * Asia/Muscat zone unless a debug pin overrides it. today asks todayIndex for a day, which returns
 * the pinned index held in shared volatile state or else computes one with indexFor, and forDay
 * then wraps that index into the list. forceDay stores the pin already reduced modulo the list
 * size. In release builds the pin is never set, so it stays null and only the clock decides.
 */
package om.tikram.app.feature.launch

import java.util.Calendar
import java.util.TimeZone

import om.tikram.app.BuildConfig

/**
 * The seven splash landmarks, one per weekday with Sunday at index 0, each
 * drawn in a [BOX_WIDTH] x [BOX_HEIGHT] box.
 */
internal object Landmarks {
    /**
     * The path data in all is written in this coordinate space; SplashGeometry sizes its strip at
     * 0.375 of its width to keep this 320:120 ratio.
     */
    const val BOX_WIDTH = 320f
    const val BOX_HEIGHT = 120f

    /**
     * Marked volatile so a pin written on one thread is visible to todayIndex when it reads on
     * another.
     */
    @Volatile
    private var forced: Int? = null

    /**
     * Debug builds only: pins the day to [index], wrapped into range, or clears
     * the pin when [index] is null. Does nothing in release builds.
     */
    fun forceDay(index: Int?) {
        if (BuildConfig.DEBUG && index != null) {
            // floorMod keeps negative input in range too: -1 becomes 6 and 9 becomes 2 with seven
            // entries.
            forced = Math.floorMod(index, all.size)
        } else if (BuildConfig.DEBUG) {
            // A null index in a debug build clears the pin, so the day comes from the clock again.
            forced = null
        }
    }

    /** 0 (Sunday) through 6 (Saturday) in [zone], Muscat time by default. */
    fun indexFor(epochMillis: Long, zone: TimeZone = TimeZone.getTimeZone(ZONE)): Int {
        // The calendar is built in the given zone, so the weekday turns at Muscat midnight
        // whatever the device's own zone is.
        val clock = Calendar.getInstance(zone).apply { timeInMillis = epochMillis }
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives 0 to 6; a
        // Wednesday gives 4 - 1 = 3.
        return clock.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
    }

    /** Out of range wraps: a bad day-of-week must never crash a splash. */
    fun forDay(index: Int): Landmark {
        // The same wrap as forceDay, so any Int maps to an entry: 7 gives Sunday.
        return all[Math.floorMod(index, all.size)]
    }

    /** The day pinned through [forceDay], if any, else the day of [now]. */
    fun todayIndex(now: Long = System.currentTimeMillis()): Int {
        // With no pin, the weekday comes from now in the default zone.
        return forced ?: indexFor(now)
    }

    fun today(now: Long = System.currentTimeMillis()): Landmark {
        return forDay(todayIndex(now))
    }

    /**
     * The default zone used by indexFor, and so by todayIndex and today.
     */
    const val ZONE = "Asia/Muscat"
    const val EXTRA_DAY = "tikram.splash.day"

    /**
     * Position i must hold weekday i, because forDay looks entries up by list position and not by
     * their index field.
     */
    val all: List<Landmark> = listOf(
        Landmark(
            0, "Sunday", "Nizwa Fort", "the great round tower and its walls",
            "M4 106 H36 V80 H46 V72 H54 V80 H64 V72 H72 V80 H92 L96 36 H106 " +
                "V28 H116 V36 H128 V28 H138 V36 H150 V28 H160 V36 H172 " +
                "V28 H182 V36 H192 L196 80 H214 V72 H222 V80 H232 V72 H240 V80 H262 " +
                "V94 H282 V106 H316",
        ),
        Landmark(
            1, "Monday", "Royal Opera House Muscat", "the arcaded facade and its central block",
            "M4 106 H28 V72 H44 V84 A8 8 0 0 1 60 84 A8 8 0 0 1 76 84 " +
                "A8 8 0 0 1 92 84 A8 8 0 0 1 108 84 V72 H124 V56 H136 V48 H144 V56 " +
                "H152 V48 H160 V56 H168 V48 H176 V56 H184 V48 H192 V72 H208 V84 " +
                "A8 8 0 0 1 224 84 A8 8 0 0 1 240 84 A8 8 0 0 1 256 84 A8 8 0 0 1 272 84 " +
                "V72 H288 V106 H316",
        ),
        Landmark(
            2, "Tuesday", "Mutrah Fort", "the watchtower on its rock above the harbour",
            "M4 106 H60 L84 96 L100 82 L116 70 L120 60 H124 V48 H130 V42 H136 V48 " +
                "H142 V42 H148 V48 H154 V42 H160 V48 H166 V60 H172 L184 66 L200 78 " +
                "L224 92 L252 100 L276 106 H316",
        ),
        Landmark(
            3, "Wednesday", "Riyam Park incense burner", "the frankincense-burner monument on its hill",
            "M4 106 H44 L76 94 L110 90 V80 H122 V72 L128 62 A28 18 0 0 1 152 46 " +
                "L156 30 L160 46 A28 18 0 0 1 184 62 L190 72 V80 H202 V90 " +
                "L236 94 L268 106 H316",
        ),
        Landmark(
            4, "Thursday", "Jabal Shams", "the ridge of the Hajar mountains",
            "M4 106 H20 L44 92 L64 84 L84 66 L100 60 L116 40 L128 26 L140 34 " +
                "L156 22 L172 32 L188 44 L204 40 L220 54 L240 66 L260 78 " +
                "L284 92 L300 100 L316 106",
        ),
        Landmark(
            5, "Friday", "Wahiba Sands", "three dune crests",
            "M4 106 C30 100 50 76 80 72 C100 70 112 86 130 90 C150 94 160 70 190 60 " +
                "C214 52 226 66 244 76 C262 86 280 94 316 106",
        ),
        Landmark(
            6, "Saturday", "Sur dhow",
            "a dhow under lateen sail: the high stern, the raked bow, the forward-raked mast and the long yard",
            @Suppress("ktlint:standard:max-line-length")
            "M56 100 L52 62 C90 74 130 82 176 84 L168 30 L110 24 " +
                "L292 66 L176 84 C220 86 262 80 300 60 " +
                "C296 74 288 90 266 98 C200 112 110 112 56 100",
        ),
    )
}
