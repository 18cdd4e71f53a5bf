/*
 * Holds the fixed catalogue of trades: a list of string ids that sets their display order, plus a
 * same-named property for each id in Labels (Arabic and English names) and in Icons (icon key).
 * The three are linked only by matching property names, so adding, removing or renaming a trade
 * means changing order, Labels and Icons together, or one of them will fall out of step.
 */
package om.tikram.app.design

/**
 * Trade category meta: the display order of trade ids, an icon key per trade and
 * `[ar, en]` label pairs (Arabic first).
 */
public object TikramCategoryMeta {
    /**
     * Sixteen ids. Labels and Icons declare their members in a different sequence, so this list,
     * not their declaration order, sets the display order.
     */
    public val order: List<String> = listOf(
        "ac", "plumb", "elec", "appl", "water", "clean", "pest", "garden",
        "paint", "wood", "clay", "pool", "movers", "cctv", "handy", "other",
    )

    /**
     * Each list holds exactly two entries: index 0 is Arabic and index 1 is English. For example,
     * water at index 1 gives "Tanks, pumps & heaters".
     */
    public object Labels {
        public val ac: List<String> = listOf("مكيّفات", "AC")
        public val plumb: List<String> = listOf("سباكة", "Plumbing")
        public val elec: List<String> = listOf("كهرباء", "Electrical")
        public val appl: List<String> = listOf("أجهزة", "Appliances")
        public val water: List<String> = listOf("خزّانات وسخّانات", "Tanks, pumps & heaters")
        public val paint: List<String> = listOf("دهان", "Painting")
        public val wood: List<String> = listOf("نجارة", "Carpentry")
        public val clay: List<String> = listOf("بناء وعزل", "Masonry & waterproofing")
        public val garden: List<String> = listOf("حديقة ونخيل", "Garden & palms")
        public val pool: List<String> = listOf("مسبح", "Pool")
        public val pest: List<String> = listOf("مكافحة حشرات", "Pest control")
        public val clean: List<String> = listOf("تنظيف", "Cleaning")
        public val movers: List<String> = listOf("نقل", "Movers")
        public val cctv: List<String> = listOf("كاميرات وبيت ذكي", "CCTV & smart home")
        public val handy: List<String> = listOf("صيانة عامة", "Handyman")
        public val other: List<String> = listOf("أخرى", "Other")
    }

    /** Per-trade icon key. */
    public object Icons {
        /**
         * Icon keys need not match the trade id; for example, ac maps to "fan" and handy to
         * "hammer".
         */
        public const val ac: String = "fan"
        public const val plumb: String = "drop"
        public const val elec: String = "bolt"
        public const val appl: String = "washer"
        public const val water: String = "tank"
        public const val paint: String = "roller"
        public const val wood: String = "saw"
        public const val clay: String = "brick"
        public const val garden: String = "palm"
        public const val pool: String = "waves"
        public const val pest: String = "bug"
        public const val clean: String = "sparkle"
        public const val movers: String = "truck"
        public const val cctv: String = "camera-dome"
        public const val handy: String = "hammer"
        public const val other: String = "dots"
    }

}
