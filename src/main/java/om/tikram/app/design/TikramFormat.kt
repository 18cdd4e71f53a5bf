package om.tikram.app.design

/**
 * Leaf format rules for numbers, currency, dates, times and phone numbers.
 * Digits are Western.
 */
public object TikramFormat {
    /**
     * There are 1000 baisa in a rial, hence three decimals. For example, 12500 baisa displays as
     * "OMR 12.500".
     */
    public object Currency {
        /** Currency code. */
        public const val code: String = "OMR"

        /** Display pattern with three decimals. */
        public const val pattern: String = "OMR #,##0.000"

        /** Bidi handling for the amount. */
        public const val bidi: String = "isolate"

        /** Amounts are stored as integer baisa. */
        public const val storeAs: String = "integer baisa"

        /** Minor currency unit. */
        public const val minorUnit: String = "baisa"
    }

    public object Percent {
        public const val style: String = "pctLarge"

        /** Percentages are always shown together with a label. */
        public const val alwaysWithLabel: Boolean = true
    }

    /**
     * Job codes are exactly four digits, shown in the numLarge style with 0.18 letter-spacing.
     */
    public object JobCode {
        /** 4-digit. */
        public const val digits: Int = 4
        public const val style: String = "numLarge"
        public const val letterSpacing: Float = 0.18f
    }

    /** Western digits everywhere. */
    public const val digits: String = "western"

    /**
     * Day and full month name, with no year.
     */
    public const val date: String = "d MMMM"

    public const val time: String = "HH:mm"

    /**
     * The two times are joined by an en dash, not a hyphen.
     */
    public const val timeRange: String = "HH:mm–HH:mm"

    /**
     * X marks a digit. Local numbers in this mask start with 9.
     */
    public const val phone: String = "+968 9X XXX XXX"

    /** Show the Hijri date during Ramadan and Eid. */
    public const val hijriDuringRamadanAndEid: Boolean = true
}
