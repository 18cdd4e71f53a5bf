package om.tikram.app.design

/**
 * Booking-mode meta: per mode an icon key, a card edge width in dp and a
 * `[ar, en]` label pair (Arabic first).
 */
public object TikramModeMeta {
    /**
     * All four modes use the same 5 dp card edge, and their labels are [ar, en] pairs like the
     * trade labels.
     */
    public object Fixed {
        public val labels: List<String> = listOf("سعر ثابت", "Fixed price")
        public const val icon: String = "tag-check"
        public const val edgeDp: Int = 5
    }

    public object Inspect {
        public val labels: List<String> = listOf("كاشف أولاً", "Kashif first")
        public const val icon: String = "lantern"
        public const val edgeDp: Int = 5
    }

    public object Plan {
        public val labels: List<String> = listOf("باقة تكرم كير", "Tikram Care plan")
        public const val icon: String = "tree"
        public const val edgeDp: Int = 5
    }

    public object Quote {
        /**
         * Both labels promise up to three quotes, so change them together with any quote limit.
         */
        public val labels: List<String> = listOf("حتى 3 عروض", "Up to 3 quotes")
        public const val icon: String = "scale"
        public const val edgeDp: Int = 5
    }
}
