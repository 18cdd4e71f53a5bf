package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * The four-dimension style-preference set behind the style picker.
 *
 *  - priceQuality — 1..5
 *  - partsGrade — "value" | "brand" | "original"
 *  - repairReplace — "repair_first" | "advise" | "replace_ok"
 *  - speedPrice — "asap" | "balanced" | "flexible"
 *
 * priceQuality is an integer 1..5 that seeds at [PRICE_DEFAULT] (3, the
 * middle). The other three dimensions are discrete and seed explicitly.
 *
 *  - isDefault — TRUE when the answer mirrors the recommended profile and has
 *    not been chosen; FALSE otherwise.
 *  - version — read back from the payload; absent reads as 0.
 *  - overridden — manual override set keyed to the stable CMF keys.
 *
 * The written CMF object carries ONLY the four interaction coordinates.
 */
data class StylePreferences(
    val priceQuality: Int,
    val partsGrade: String,
    val repairReplace: String,
    val speedPrice: String,
    val isDefault: Boolean = true,
    val version: Int = 0,
    val overridden: Set<String> = emptySet(),
) {
    /**
     * Whether this answer IS the recommended profile (flat middle across every
     * dimension).
     */
    fun matchesRecommended(): Boolean = priceQuality == PRICE_DEFAULT &&
        partsGrade == PARTS_DEFAULT &&
        repairReplace == REPAIR_DEFAULT &&
        speedPrice == SPEED_DEFAULT

    /** Price as a 0-based index of its five levels. */
    fun priceIndex(): Int = (priceQuality - 1).coerceIn(0, PRICE_MAX - 1)

    /** A copy with price set from its 0-based index (stored as 1..5). */
    fun withPriceIndex(index: Int): StylePreferences = copy(priceQuality = index.coerceIn(0, PRICE_MAX - 1) + 1)

    /** 0-based index of a dimension's discrete label, for restoring pickers. */
    fun partsIndex(): Int = indexOf(PARTS, partsGrade, PARTS_DEFAULT)
    fun repairIndex(): Int = indexOf(REPAIR, repairReplace, REPAIR_DEFAULT)
    fun speedIndex(): Int = indexOf(SPEED, speedPrice, SPEED_DEFAULT)

    /** A copy with partsGrade set from a discrete index. */
    fun withPartsIndex(index: Int): StylePreferences = copy(partsGrade = PARTS[index.coerceIn(0, PARTS.lastIndex)])

    /** A copy with repairReplace set from a discrete index. */
    fun withRepairIndex(index: Int): StylePreferences = copy(repairReplace = REPAIR[index.coerceIn(0, REPAIR.lastIndex)])

    /** A copy with speedPrice set from a discrete index. */
    fun withSpeedIndex(index: Int): StylePreferences = copy(speedPrice = SPEED[index.coerceIn(0, SPEED.lastIndex)])

    /** The HOUSEHOLD preferences CMF object — the four coordinates only. */
    fun toHouseholdCmf(): CmfObject = cmfObject {
        // isDefault, version and overridden are not written. Reading this object back recomputes
        // isDefault from the coordinates, gives version 0 and leaves overridden empty.
        put(KEY_PRICE, priceQuality)
        put(KEY_PARTS, partsGrade)
        put(KEY_REPAIR, repairReplace)
        put(KEY_SPEED, speedPrice)
    }

    /** The per-JOB snapshot CMF object — the same shape as the household one. */
    fun toJobCmf(): CmfObject = toHouseholdCmf()

    /**
     * The dimensions whose coordinate departs from a household baseline — the
     * override set a manual edit leaves behind.
     */
    fun overriddenAgainst(household: StylePreferences): Set<String> = buildSet {
        // Only a difference from the household baseline counts. A change back to the household
        // value leaves that key out.
        if (priceQuality != household.priceQuality) add(KEY_PRICE)
        if (partsGrade != household.partsGrade) add(KEY_PARTS)
        if (repairReplace != household.repairReplace) add(KEY_REPAIR)
        if (speedPrice != household.speedPrice) add(KEY_SPEED)
    }

    companion object {
        // The stable CMF keys.
        const val KEY_PRICE = "price_quality"
        const val KEY_PARTS = "parts_grade"
        const val KEY_REPAIR = "repair_replace"
        const val KEY_SPEED = "speed_price"

        /** The manual-override keys a customer may hand-set — the four dimensions. */
        val KEYS: Set<String> = setOf(KEY_PRICE, KEY_PARTS, KEY_REPAIR, KEY_SPEED)

        const val PRICE_MIN = 1
        const val PRICE_MAX = 5
        const val PRICE_DEFAULT = 3 // middle = the balanced default

        /**
         * List order defines the picker indices. Only labels are written to CMF, so reordering
         * moves picker positions and the recommended indices but not stored answers.
         */
        val PARTS = listOf("value", "brand", "original")
        val REPAIR = listOf("repair_first", "advise", "replace_ok")
        val SPEED = listOf("asap", "balanced", "flexible")

        const val PARTS_DEFAULT = "brand"
        const val REPAIR_DEFAULT = "advise"
        const val SPEED_DEFAULT = "balanced"

        /**
         * 3 - 1 = 2, the same value priceIndex() gives for the default price.
         */
        fun recommendedPriceIndex(): Int = PRICE_DEFAULT - PRICE_MIN
        fun recommendedPartsIndex(): Int = PARTS.indexOf(PARTS_DEFAULT)
        fun recommendedRepairIndex(): Int = REPAIR.indexOf(REPAIR_DEFAULT)
        fun recommendedSpeedIndex(): Int = SPEED.indexOf(SPEED_DEFAULT)

        /**
         * The recommended default StylePreferences. It IS the recommended
         * profile, so it is default.
         */
        fun recommended(): StylePreferences = StylePreferences(
            priceQuality = PRICE_DEFAULT,
            partsGrade = PARTS_DEFAULT,
            repairReplace = REPAIR_DEFAULT,
            speedPrice = SPEED_DEFAULT,
            isDefault = true,
            version = 0,
        )

        /**
         * Read a preferences answer out of a payload of either shape:
         *
         *   - a wrapper with a nested `preferences` object holding the
         *     coordinates (used only when the top level carries no price and
         *     no parts coordinate);
         *   - the bare coordinate object, no wrapper.
         *
         * Valued reads are range/member-checked; an out-of-range value falls back
         * to its neutral default rather than a bogus choice.
         */
        fun fromCmf(o: CmfObject): StylePreferences {
            // The nested preferences object is used only when the top level has neither a price
            // nor a parts coordinate. A top level carrying only repair or speed still defers to
            // the nested object.
            val body = o.obj("preferences")?.takeIf {
                o.int_(KEY_PRICE) == null && o.string(KEY_PARTS) == null
            } ?: o

            // An out-of-range price, such as 0 or 7, reads as 3, not clamped to 1 or 5.
            val price = body.int_(KEY_PRICE)?.takeIf { it in PRICE_MIN..PRICE_MAX } ?: PRICE_DEFAULT
            val parts = body.string(KEY_PARTS)?.takeIf { it in PARTS } ?: PARTS_DEFAULT
            val repair = body.string(KEY_REPAIR)?.takeIf { it in REPAIR } ?: REPAIR_DEFAULT
            val speed = body.string(KEY_SPEED)?.takeIf { it in SPEED } ?: SPEED_DEFAULT

            // Absent is_default reads from coordinates: at the flat middle on
            // every dimension IS the recommendation. Absent version reads as 0.
            val isDefault = body.bool("is_default") ?: (
                price == PRICE_DEFAULT &&
                    parts == PARTS_DEFAULT &&
                    repair == REPAIR_DEFAULT &&
                    speed == SPEED_DEFAULT
                )

            // An explicit is_default wins even when the coordinates depart from the
            // recommendation.
            return StylePreferences(
                priceQuality = price,
                partsGrade = parts,
                repairReplace = repair,
                speedPrice = speed,
                isDefault = isDefault,
                version = body.int_("version") ?: 0,
                overridden = body.strings("overridden")
                    .filter { it in KEYS }
                    .toSet(),
            )
        }

        private fun indexOf(values: List<String>, raw: String, fallback: String): Int {
            val idx = values.indexOf(raw)
            // An unknown label maps to the fallback's index. For example, "premium" for parts
            // gives 1 ("brand"). If the fallback is missing too, the result is 0.
            return if (idx >= 0) idx else values.indexOf(fallback).coerceAtLeast(0)
        }
    }
}
